// Stand-in for the platform: replaces the platform's view helper.
package com.valvotor.mvc.util;

import com.valvotor.mvc.view.ModelAndViewAjax;

public class ViewUtil {
	public static ModelAndViewAjax Json(Object obj) {
		return new ModelAndViewAjax(obj);
	}
}
