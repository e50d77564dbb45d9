<%@ page contentType="text/html;charset=UTF-8" import="com.valvotor.mvc.bean.userinfo.UserInfoScope,com.valvotor.mvc.handler.ThreadLocalHandler" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>我的待办</title></head>
<body>
<h3>我的待办</h3>
<table border="1"><thead><tr><th>任务</th><th>环节</th><th>流程实例</th><th></th></tr></thead><tbody id="rows"></tbody></table>
<script>
  var userId = '<%= ((UserInfoScope) ThreadLocalHandler.getUserInfo()).getUserId() %>';
  fetch('../process_inst/getTodos.do?rows=100&page=1&userId=' + encodeURIComponent(userId)).then(function (r) { return r.json(); }).then(function (data) {
    data.rows.forEach(function (t) {
      var tr = document.createElement('tr');
      tr.innerHTML = '<td>' + t.taskName + '</td><td>' + t.taskDefKey + '</td><td>' + t.processInstId + '</td>'
        + '<td><a href="auditDemoDetailJSP.do?taskId=' + t.taskId + '">办理</a> <a href="diagramJsp.do?id=' + t.processInstId
        + '">流程图</a> <a href="auditInfoJsp.do?processInstId=' + t.processInstId + '">审批记录</a></td>';
      document.getElementById('rows').appendChild(tr);
    });
  });
</script>
</body></html>
