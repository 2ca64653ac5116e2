// Shared by the camera's settings pages. The camera comes from jscalljava.getQueryString(); a command
// is a link to the camera ending in "&getjson=" and a five-letter mark, which CustomWebView fetches
// and answers by calling get_resultsbyjava('1' or '0', mark, the url-encoded JSON answer).
var cam = {};
var waiting = {};
(function () {
	var q = jscalljava.getQueryString().split('&');
	for (var i = 0; i < q.length; i++) {
		var n = q[i].indexOf('=');
		cam[q[i].substring(0, n)] = decodeURIComponent(q[i].substring(n + 1).replace(/\+/g, ' '));
	}
})();

function cam_cmd(cmd, params, mark, done) {
	waiting[mark] = done;
	window.location.href = (cam.ssl == '1' ? 'https' : 'http') + '://' + cam.host + ':' + cam.port
		+ '/cgi?cmd=' + cmd + '&user=' + encodeURIComponent(cam.user) + '&pwd=' + encodeURIComponent(cam.pwd)
		+ params + '&getjson=' + mark;
}

function get_resultsbyjava(ok, mark, data) {
	var done = waiting[mark];
	delete waiting[mark];
	if (done) {
		done(ok == '1' ? JSON.parse(decodeURIComponent(data)) : null);
	}
}

function $(id) {
	return document.getElementById(id);
}

function show_msg(text) {
	$('msg').textContent = text;
}

function page(title, form) {
	document.body.innerHTML = '<h3>' + title + '</h3><p id="msg">Loading…</p><div id="form">' + form
		+ '</div><p><button id="save" onclick="save()">Save</button> <button onclick="jscalljava.exitWeb()">Back</button></p>';
}

// A page of get_params / set_params keys; fields: [key, label, 'check' or 'text'].
function params_page(title, fields) {
	var form = '';
	for (var i = 0; i < fields.length; i++) {
		var f = fields[i];
		form += f[2] == 'check' ? '<label><input type="checkbox" id="' + f[0] + '"> ' + f[1] + '</label><br>'
			: '<label>' + f[1] + '<br><input id="' + f[0] + '"></label><br>';
	}
	page(title, form);
	cam_cmd('get_params', '', 'LOADP', function (r) {
		if (!r) {
			show_msg('Failed to read the settings');
			return;
		}
		for (var i = 0; i < fields.length; i++) {
			var v = r[fields[i][0]];
			if (fields[i][2] == 'check') {
				$(fields[i][0]).checked = v == 1;
			} else {
				$(fields[i][0]).value = v === undefined ? '' : v;
			}
		}
		show_msg('');
	});
	window.save = function () {
		var p = '';
		for (var i = 0; i < fields.length; i++) {
			var e = $(fields[i][0]);
			p += '&' + fields[i][0] + '=' + encodeURIComponent(fields[i][2] == 'check' ? (e.checked ? 1 : 0) : e.value);
		}
		cam_cmd('set_params', p, 'SAVEP', function (r) {
			show_msg(r ? 'Saved' : 'Failed to save the settings');
		});
	};
}
