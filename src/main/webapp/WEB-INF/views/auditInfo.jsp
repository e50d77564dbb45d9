<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>审批记录</title></head>
<body>
<h3>审批记录</h3>
<p id="basic"></p>
<table border="1"><thead><tr><th>环节</th><th>审批人</th><th>意见</th><th>时间</th></tr></thead><tbody id="rows"></tbody></table>
<script>
  var id = new URLSearchParams(location.search).get('processInstId');
  fetch('../process_inst/getHistory.do?processInstId=' + encodeURIComponent(id)).then(function (r) { return r.json(); }).then(function (data) {
    var b = data.processBasicInfo || {};
    document.getElementById('basic').textContent = '创建：' + b.createtime + '  当前环节：' + (b.taskname || '已结束')
      + '  办理人：' + (b.taskuser || '') + '  更新：' + b.updatetime;
    data.items.forEach(function (c) {
      var tr = document.createElement('tr');
      tr.innerHTML = '<td>' + c.taskName + '</td><td>' + c.userId + '</td><td>' + c.message + '</td><td>' + new Date(c.endTime).toLocaleString() + '</td>';
      document.getElementById('rows').appendChild(tr);
    });
  });
</script>
</body></html>
