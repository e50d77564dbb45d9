/*
 * Serializable tally of a multi-instance vote: a principle count set by the caller, plus
 * MutiInstanceVote entries appended one at a time.
 */
package com.valvotor.workflow.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MutiInstanceVoteResult implements Serializable{
	private static final long serialVersionUID = 1L;
	//选票中总共的挂接原则数目
	private int voteNum;
	/**
	 * Starts as an empty list, so addVoteResult works at once; setVoteResult swaps in the given
	 * list, and getVoteResult returns the held list itself.
	 */
	private List<MutiInstanceVote> voteResult = new ArrayList<MutiInstanceVote>();
	public void addVoteResult(MutiInstanceVote mutiInstanceVote) {
		voteResult.add(mutiInstanceVote);
	}
	public int getVoteNum() {
		return voteNum;
	}
	public void setVoteNum(int voteNum) {
		this.voteNum = voteNum;
	}
	public List<MutiInstanceVote> getVoteResult() {
		return voteResult;
	}
	public void setVoteResult(List<MutiInstanceVote> voteResult) {
		this.voteResult = voteResult;
	}
}
