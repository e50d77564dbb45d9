<%@ page contentType="text/html;charset=UTF-8" import="com.valvotor.mvc.bean.userinfo.UserInfoScope,com.valvotor.mvc.handler.ThreadLocalHandler" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>任务办理</title></head>
<body>
<h3 id="title">任务办理</h3>
<form id="form">
  <div id="next"></div>
  <p>意见：<input id="message" value="同意"></p>
  <button type="submit">提交</button>
</form>
<p id="result"></p>
<script>
  var userId = '<%= ((UserInfoScope) ThreadLocalHandler.getUserInfo()).getUserId() %>';
  var taskId = new URLSearchParams(location.search).get('taskId');
  fetch('../process_inst/getTaskDetails.do?taskId=' + encodeURIComponent(taskId)).then(function (r) { return r.json(); }).then(function (d) {
    document.getElementById('title').textContent = d.taskName + '（' + d.taskKey + '）';
    d.nextTasks.forEach(function (t) {
      var html = '<p>下一环节：' + t.name + '</p>';
      t.users.forEach(function (u) {
        html += '<label><input type="checkbox" name="' + t.key + '" value="' + u.id + '" checked>' + u.name + '</label> ';
      });
      document.getElementById('next').insertAdjacentHTML('beforeend', html);
    });
  });
  document.getElementById('form').onsubmit = function (e) {
    e.preventDefault();
    var userIds = {};
    document.querySelectorAll('#next input:checked').forEach(function (c) {
      userIds[c.name] = [(userIds[c.name] ? userIds[c.name][0] + ',' : '') + c.value];
    });
    var q = new URLSearchParams({taskId: taskId, assignee: userId, owner: userId, userIds: JSON.stringify(userIds),
      message: document.getElementById('message').value, checkAssignee: 'true'});
    fetch('../process_inst/complete.do?' + q).then(function (r) { return r.json(); }).then(function (d) {
      document.getElementById('result').textContent = '提交结果：' + d.result;
    });
  };
</script>
</body></html>
