// Stand-in for the platform: replaces the platform's JSON view: writes one object as the JSON body.
package com.valvotor.mvc.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class ModelAndViewAjax extends ModelAndView {
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public ModelAndViewAjax(Object obj) {
		super(jsonView(true), "result", obj);
	}

	/** a JSON view writing the model, or with extract the model's one value */
	public static MappingJackson2JsonView jsonView(boolean extract) {
		MappingJackson2JsonView view = new MappingJackson2JsonView(MAPPER);
		view.setExtractValueFromSingleKeyModel(extract);
		return view;
	}
}
