// Stand-in for the platform: replaces the platform's view resolution for handlers that return a model: the model is written as JSON.
package com.valvotor.mvc.view;

import java.util.Locale;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

public class JsonViewResolver implements ViewResolver {
	@Override
	public View resolveViewName(String viewName, Locale locale) {
		return ModelAndViewAjax.jsonView(false);
	}
}
