package com.timss.tst.flow.flow.basic.v001;

/** The handler of task review of tst_flow_basic_v001, recording into the same list. */
public class Review extends Draft {
}
