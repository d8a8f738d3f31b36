package com.appyet.view.observablescrollview;

/**
 * Which way a drag moved a list: DOWN toward its end, UP toward its start.
 */
public enum ScrollState {
	STOP, UP, DOWN
}
