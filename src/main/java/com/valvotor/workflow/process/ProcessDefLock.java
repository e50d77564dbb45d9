/*
 * Hands out one lock object per process definition id, so callers that synchronize on it serialize
 * their work per definition. Entries are never removed.
 */
package com.valvotor.workflow.process;

import java.util.HashMap;
import java.util.Map;

public class ProcessDefLock {

	private static Map<String, Object> locks = new HashMap<String, Object>();

	/**
	 * Static synchronization guards the plain HashMap and makes sure two callers asking for one id
	 * get the same object.
	 */
	public static synchronized Object getLock(String processDefId) {
		Object lock = locks.get(processDefId);
		if(lock == null){
			lock = new Object[]{};
			locks.put(processDefId, lock);
		}
		return lock;
	}
	
}
