// Stand-in for the platform: replaces the platform's JSON helper (fastjson).
package com.valvotor.itc.util.json;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonHelper {
	public static <T> List<T> toList(String json, Class<T> type) {
		return JSON.parseArray(json, type);
	}
}
