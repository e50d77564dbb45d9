/*
 * HTTP endpoints under mon/controller that stop or restart the flow status monitor and the
 * watchdog together. Each returns a map with a fixed success message.
 */
package com.valvotor.workflow.web;

import com.valvotor.workflow.service.monitor.FlowStatusForMonitor;
import com.valvotor.workflow.service.monitor.FlowWatchDogStatus;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "mon/controller")
public class FlowMonitorController {
    @Autowired
    FlowStatusForMonitor flowStatusForMonitor;
    @Autowired
    FlowWatchDogStatus flowWatchDogStatus;

    @RequestMapping(value = "/stop")
    @ResponseBody
    public Map<String, Object> stop() {
        // The flow monitor is stopped before the watchdog, and start restarts them in the same
        // order. An exception from either call propagates, so no success map is returned. A
        // failure in the second call leaves the first component already changed.
        flowStatusForMonitor.stopFlow();
        flowWatchDogStatus.stopWatchDog();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success","流程监控程序停止成功");
        return map;
    }

    @RequestMapping(value = "/start")
    @ResponseBody
    public Map<String, Object> start() {
        flowStatusForMonitor.restart();
        flowWatchDogStatus.restart();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success","流程监控程序启动成功");
        return map;
    }
}
