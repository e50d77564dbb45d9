// Stand-in for the platform: replaces the platform's run modes.
package com.valvotor.itc.code;

public enum RuntimeEnvironment_Mode {
	Develop, Test, Produce
}
