/*
 * Holds per-id UserExtParam entries in a map that is created lazily, on the first add or set.
 */
package com.valvotor.workflow.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 用来存储工作流额外参数的类
 */
public class WorkFlowExtParam {
	/**
	 * 用来保存用户的参数键值对的Map
	 */
	 private Map<String, UserExtParam> userDataMap;
	 public Map<String, UserExtParam> getUserDataMap(){
		 return this.userDataMap;
	 }
	 /**
	  * initUserDataMap runs first, but the given map then replaces it, so passing null leaves the
	  * field null.
	  */
	 public void setUserDataMap(Map<String, UserExtParam> userDataMap){
		 initUserDataMap();
		 this.userDataMap = userDataMap;
	 }
	 /**
	  * Throws NullPointerException if nothing has been added or set yet, because the map exists
	  * only after a lazy init.
	  */
	 public UserExtParam getUserDataMapId(String id){
		 return this.userDataMap.get(id);
	 }
	 public void addUserDataMap(String id, UserExtParam extParam){
		 initUserDataMap();
		 this.userDataMap.put(id, extParam);
	 }
	 private void initUserDataMap(){
		 if(this.userDataMap == null){
			 this.userDataMap = new HashMap<String, UserExtParam>();
		 }
	 }
	
}
