/*
 * Tallies the outcomes of a batch over either object ids or file paths, with totalNum fixed from
 * the list size at construction. addSucc, addFail and addCancel each advance currentNum and return
 * whether it now equals totalNum.
 */
package com.kp.core.util;

import java.util.ArrayList;

public class BatchTaskStatistics {
	public String userdata;
	public ArrayList<Integer> oids;
	public ArrayList<String> paths;
	public int totalNum, currentNum = 0;
	public int successNum = 0;
	public int failNum = 0;
	public int duplicateNum = 0;
	public int cancelNum = 0;
	public boolean complete = false;
	public boolean noSpace = false;
	public boolean cancel = false;

	public BatchTaskStatistics(String userdata, ArrayList<Integer> oids) {
		this.userdata = userdata;
		this.oids = oids;
		totalNum = oids.size();
	}

	public BatchTaskStatistics(String userdata, ArrayList<String> paths, int n) {
		this.userdata = userdata;
		this.paths = paths;
		totalNum = paths.size();
	}

	public boolean addSucc(boolean isDuplicate) {
		successNum++;
		currentNum++;
		// A duplicate still counts as a success, so duplicateNum is a subset of successNum.
		if (isDuplicate)
			duplicateNum++;
		// An empty list gives totalNum 0, so no call ever reports complete.
		complete = (currentNum == totalNum);
		return complete;
	}
	
	public void setNoSpace(boolean noSpace){
		this.noSpace = noSpace;
	}

	public boolean addFail() {
		failNum++;
		currentNum++;
		complete = (currentNum == totalNum);
		return complete;
	}

	public boolean addCancel() {
		cancelNum++;
		currentNum++;
		complete = (currentNum == totalNum);
		return complete;
	}
}
