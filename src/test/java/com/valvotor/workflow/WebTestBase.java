/*
 * Base for the web integration tests: it loads both XML contexts as a web application and builds a
 * MockMvc behind SignInFilter before each test. The request helpers add the user as the signIn
 * parameter and parse the JSON answer; json builds GET requests from name-value pairs, and
 * complete drives the completion endpoint through it. The engine helpers work beside the web
 * layer: start puts the starter on the thread before starting a definition, tasks and task read
 * open tasks in definition-key order, and homepageTodos counts the to-do rows kept for a task.
 */
package com.valvotor.workflow;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvotor.itc.manager.sec.SecurityDirectory;
import com.valvotor.mvc.handler.SignInFilter;
import com.valvotor.mvc.handler.ThreadLocalHandler;
import com.valvotor.workflow.service.ProcessDefService;
import com.valvotor.workflow.service.WorkflowService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The real contexts (both XML files), MockMvc behind the sign-in filter, and the test processes of src/test/resources. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = { "classpath:applicationContext.xml", "classpath:spring-mvc.xml" })
public abstract class WebTestBase {
	// Beans of the test context used by subclasses; the Spring runner caches that context across
	// classes with the same locations, so these instances are shared between tests.
	@Autowired
	protected WebApplicationContext context;
	@Autowired
	protected WorkflowService workflowService;
	@Autowired
	protected ProcessDefService processDefService;
	@Autowired
	protected RuntimeService runtimeService;
	@Autowired
	protected TaskService taskService;
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected SecurityDirectory directory;
	// Rebuilt by setUpMvc before every test.
	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// A new SignInFilter sits ahead of the dispatcher, so every request, including the ones
		// the helpers build, passes it first.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new SignInFilter()).build();
	}

	/** runs the request as the user and returns the JSON answer */
	protected Object call(String user, MockHttpServletRequestBuilder request) throws Exception {
		// Adds signIn=user and fails the test unless the status is 200, then takes the body as
		// text.
		String body = mvc.perform(request.param("signIn", user)).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString();
		// Reading into Object.class lets Jackson choose the shape: a JSON object becomes a
		// LinkedHashMap, an array an ArrayList.
		return new ObjectMapper().readValue(body, Object.class);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> json(String user, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = get(url);
		// params alternate name and value; an odd count such as ("a","1","b") reads params[3] and
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// The cast checks only for Map, so a JSON array answer fails here with ClassCastException.
		return (Map<String, Object>) call(user, request);
	}

	/** completes the task through the endpoint as the user, handing the next tasks to userIds (JSON) */
	protected void complete(String user, String taskId, String userIds, String message) throws Exception {
		// The acting user is also sent as assignee, with owner empty and checkAssignee true.
		json(user, "/workflow/process_inst/complete.do", "taskId", taskId, "assignee", user, "owner", "", "userIds", userIds,
				"message", message, "checkAssignee", "true");
	}

	/** runs the following service calls as the user, as the sign-in does for a request */
	protected void signIn(String user) {
		ThreadLocalHandler.createNewVarableOweUserInfo(directory.retrieveUserById(user));
	}

	/** starts the latest version of the key as the starter (signed in) */
	protected String start(String defKey, String starter, Map<String, Object> vars) throws Exception {
		// Signing in first makes the starter the thread's current user for the service call that
		// follows.
		signIn(starter);
		return workflowService.startLatestProcessInstanceByDefKey(defKey, starter, vars).getId();
	}

	protected List<Task> tasks(String procInstId) {
		// Sorted by id here, then re-sorted by definition key below; Collections.sort is stable,
		// so tasks sharing a key keep id order, e.g. keys b, a, b with ids 5, 7, 9 end as a(7),
		// b(5), b(9).
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(procInstId).orderByTaskId().asc().list();
		Collections.sort(tasks, new Comparator<Task>() {
			@Override
			public int compare(Task a, Task b) {
				return a.getTaskDefinitionKey().compareTo(b.getTaskDefinitionKey());
			}
		});
		return tasks;
	}

	protected Task task(String procInstId) {
		// The first task by definition key; an instance with no open task throws
		// IndexOutOfBoundsException.
		return tasks(procInstId).get(0);
	}

	protected int homepageTodos(String taskId) {
		return jdbcTemplate.queryForObject("select count(*) from hp_work_item where kind = 'Todo' and task_id = ?",
				Integer.class, taskId);
	}
}
