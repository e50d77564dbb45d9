<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程图</title></head>
<body>
<h3>流程图</h3>
<img id="diagram" alt="流程图">
<script>
  var id = new URLSearchParams(location.search).get('id');
  document.getElementById('diagram').src = '../process_inst/diagram.do?id=' + encodeURIComponent(id);
</script>
</body></html>
