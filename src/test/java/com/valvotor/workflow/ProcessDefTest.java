/*
 * Exercises process definition management through its web endpoints and services: listing, element
 * settings, export and import, diagrams, starting instances, deletion, models and key validation.
 * Tests deploy extra definitions or change settings in the shared database, then read the outcome
 * back through the same endpoints or the Activiti repository.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valvotor.workflow.process.ProcessDefKeyValidation;
import com.valvotor.workflow.process.ProcessDefKeyValidation.Result;
import com.valvotor.workflow.service.ModelService;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Model;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

public class ProcessDefTest extends WebTestBase {
	@Autowired
	RepositoryService repositoryService;
	@Autowired
	ModelService modelService;
	@Autowired
	ProcessDefKeyValidation validation;

	@Test
	public void listsTheLatestVersionOfEachDefinition() throws Exception {
		// The extra deployment may add a version of the child key; the list must still show that
		// key once, with the newest version number as a string.
		repositoryService.createDeployment().addClasspathResource("processes/tst_flow_child_v001.bpmn20.xml").deploy();
		int versions = 0;
		for (Object def : (List<?>) call("u1", get("/workflow/process_def/list.do"))) {
			Map<?, ?> d = (Map<?, ?>) def;
			if ("tst_flow_child_v001".equals(d.get("key"))) {
				versions++;
				assertEquals(String.valueOf(repositoryService.createProcessDefinitionQuery().processDefinitionKey("tst_flow_child_v001")
						.latestVersion().singleResult().getVersion()), d.get("version"));
			}
		}
		assertEquals(1, versions);
	}

	@Test
	public void tasksCarryTheirElementSettings() throws Exception {
		call("u1", get("/workflow/process_def/setElementInfo.do").param("processDefKey", "tst_flow_basic_v001")
				.param("taskDefKey", "review").param("propertyName", "dialogtype").param("propertyValue", "1"));
		// Setting the same property twice keeps the later value, so dialogtype reads 2 afterwards.
		call("u1", get("/workflow/process_def/setElementInfo.do").param("processDefKey", "tst_flow_basic_v001")
				.param("taskDefKey", "review").param("propertyName", "dialogtype").param("propertyValue", "2"));
		List<?> tasks = (List<?>) call("u1", get("/workflow/process_def/tasks.do").param("processDefKey", "tst_flow_basic_v001"));
		// The basic definition yields four tasks; only review's name and settings are checked.
		assertEquals(4, tasks.size());
		for (Object t : tasks) {
			Map<?, ?> task = (Map<?, ?>) t;
			if ("review".equals(task.get("defKey"))) {
				assertEquals("审核", task.get("name"));
				assertEquals("2", ((Map<?, ?>) task.get("extraInfo")).get("dialogtype"));
			}
		}
		Map<String, Object> review = json("u1", "/workflow/process_def/task.do", "processDefKey", "tst_flow_basic_v001", "taskKey", "review");
		assertEquals("2", review.get("dialogtype"));
		// The single-task endpoint returns the settings together with __elementKey__ holding the
		// task key.
		assertEquals("review", review.get("__elementKey__"));
	}

	@Test
	public void exportedSettingsLoadBack() throws Exception {
		// The position value contains a single quote, so the round trip also checks that quoting
		// survives export and upload.
		processDefService.setElementInfo("tst_flow_export_v001", "t1", "position", "${select.byRole('it's')}");
		MockHttpServletResponse exported = mvc.perform(get("/workflow/process_def/export.do").param("key", "tst_flow_export_v001")
				.param("signIn", "u1")).andExpect(status().isOk()).andReturn().getResponse();
		assertEquals("attachment; filename=tst_flow_export_v001.json", exported.getHeader("Content-Disposition"));
		// Deleting the stored settings first makes the later read prove that the upload wrote them
		// back.
		jdbcTemplate.update("delete from WF_PROCESS_INFO where process_key = 'tst_flow_export_v001'");
		// The file goes up under the multipart field myfiles, with the user passed as the signIn
		// parameter.
		mvc.perform(multipart("/workflow/process_def/uploadProcessInfo.do").file(new MockMultipartFile("myfiles", "x.json",
				"application/json", exported.getContentAsByteArray())).param("signIn", "u1")).andExpect(status().isOk());
		assertEquals("${select.byRole('it's')}", processDefService.getElementInfo("tst_flow_export_v001", "t1").get("position"));
	}

	@Test
	public void diagramsArePngWithLegibleChineseNames() throws Exception {
		String defId = workflowService.queryForLatestProcessDefId("tst_flow_basic_v001");
		byte[] byId = mvc.perform(get("/workflow/process_def/diagram.do").param("id", defId).param("signIn", "u1"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertNotNull(ImageIO.read(new ByteArrayInputStream(byId)));
		byte[] byKey = mvc.perform(get("/workflow/process_def/getDiagramByProcessDefKeyWithoutVersion.do")
				.param("defKeyWithoutVersion", "tst_flow_basic").param("signIn", "u1")).andReturn().getResponse().getContentAsByteArray();
		// Fetching by key without the version suffix must return an image wider than 500 pixels.
		assertTrue(ImageIO.read(new ByteArrayInputStream(byKey)).getWidth() > 500);
		String font = context.getEnvironment().resolvePlaceholders("${diagram.fontName}");
		// canDisplayUpTo returns -1 only when the configured diagram font can draw every character
		// of the Chinese task name.
		assertEquals(-1, new Font(font, Font.BOLD, 11).canDisplayUpTo("总经理审批"));
	}

	@Test
	public void startsByIdWithVariablesAndByKeyWithTheStarter() throws Exception {
		String defId = workflowService.queryForLatestProcessDefId("tst_flow_basic_v001");
		Map<String, Object> byId = json("u1", "/workflow/process_def/start_by_defid.do", "id", defId, "vars", "{\"amount\":150}");
		// The vars JSON becomes process variables, so amount reads back as the integer 150.
		assertEquals(150, runtimeService.getVariable((String) byId.get("id"), "amount"));

		Map<String, Object> byKey = json("u1", "/workflow/process_def/start_by_defkey.do", "key", "tst_flow_basic_v001", "starter", "u2");
		String procInstId = (String) byKey.get("processInstanceId");
		// Starting by key with starter u2 stores u2 in __starter__ and makes u2 the candidate of
		// the first task.
		assertEquals("u2", runtimeService.getVariable(procInstId, "__starter__"));
		assertEquals(workflowService.getCandidateUsers(task(procInstId).getId()).toString(), "[u2]");
		// The Draft handler recorded init for the new task, showing the module's task handler ran
		// on start.
		assertTrue(com.timss.tst.flow.flow.basic.v001.Draft.calls.contains("init " + task(procInstId).getId()));
	}

	@Test
	public void deleteRemovesEveryVersionOfTheKey() throws Exception {
		repositoryService.createDeployment().addClasspathResource("processes/tst_flow_extra_v001.bpmn20.xml").deploy();
		String defId = workflowService.queryForLatestProcessDefId("tst_flow_extra_v001");
		// Deleting by one definition id removes every version of its key and leaves the other keys
		// alone.
		json("u1", "/workflow/process_def/delete.do", "id", defId);
		assertEquals(0, repositoryService.createProcessDefinitionQuery().processDefinitionKey("tst_flow_extra_v001").count());
		assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionKey("tst_flow_basic_v001").count());
		assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionKey("mon_itc_test_v001").count());
	}

	@Test
	public void modelsGiveXmlDiagramDeployAndDelete() throws Exception {
		String bad = saveModel("tst_flow_model");
		// A key without a version suffix cannot be deployed, so deploy returns null; the model can
		// still be deleted.
		assertNull(modelService.deploy(bad));
		modelService.delete(bad, "1");
		assertNull(repositoryService.getModel(bad));

		String good = saveModel("tst_flow_model_v001");
		// The stored editor JSON converts to BPMN XML that contains the model's user task.
		assertTrue(modelService.getXml(good).contains("<userTask id=\"t1\" name=\"模型任务\""));
		assertNotNull(ImageIO.read(modelService.getDiagram(good)));
		assertNotNull(modelService.deploy(good));
		assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionKey("tst_flow_model_v001").count());
		modelService.delete(good, "1");
		assertNull(repositoryService.getModel(good));
		// Deleting a deployed model also removes its process definitions.
		assertEquals(0, repositoryService.createProcessDefinitionQuery().processDefinitionKey("tst_flow_model_v001").count());
	}

	@Test
	public void keyValidationRules() {
		// A key with one part fewer than tst_flow_basic_v001, or with an uppercase letter, is a
		// format error.
		assertEquals(Result.FormatError, validation.validate("tst_flow_v001"));
		assertEquals(Result.FormatError, validation.validate("Tst_flow_basic_v001"));
		// Version 000 is rejected; v002 follows the deployed basic v001 and is valid, while v003
		// skips a number.
		assertEquals(Result.VersionError, validation.validate("tst_flow_basic_v000"));
		assertEquals(Result.Valid, validation.validate("tst_flow_new_v001"));
		assertEquals(Result.Valid, validation.validate("tst_flow_basic_v002"));
		assertEquals(Result.VersionSkipped, validation.validate("tst_flow_basic_v003"));
	}

	/** a model as the modeler saves it: its name is its process key, its source the editor's JSON */
	private String saveModel(String key) throws Exception {
		Model model = repositoryService.newModel();
		model.setName(key);
		repositoryService.saveModel(model);
		// Replacing the PROCESS_KEY placeholder makes the converted BPMN carry the requested key.
		String json = IOUtils.toString(getClass().getResourceAsStream("/model.json"), "UTF-8").replace("PROCESS_KEY", key);
		repositoryService.addModelEditorSource(model.getId(), json.getBytes("UTF-8"));
		assertFalse(repositoryService.getModelEditorSource(model.getId()).length == 0);
		return model.getId();
	}
}
