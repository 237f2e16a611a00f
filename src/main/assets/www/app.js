// The page's side of MainActivity: what it calls (__avCb, __avEvent, __key, U.toast) and the Play button.
var A = window.AndroidBridge, cbs = {}, next = 1;
function $(id) { return document.getElementById(id); }
var U = { toast: function (t) { var e = $('toast'); e.textContent = t; clearTimeout(U.t); U.t = setTimeout(function () { e.textContent = ''; }, 3000); } };
function cb(f) { cbs[next] = f; return next++; }
function __avCb(id, code) { var f = cbs[id]; delete cbs[id]; if (f) f(code); }
function __avEvent(type, arg) {
  var s = { time: function () { return fmt(arg); }, bufstart: 'Buffering…', bufend: '', ended: 'Ended',
            error: 'Error: ' + arg, recover: 'Retrying in VLC…' }[type];
  $('state').textContent = typeof s === 'function' ? s() : s;
}
function fmt(ms) { var s = Math.floor(ms / 1000); return Math.floor(s / 60) + ':' + ('0' + s % 60).slice(-2); }
function __key(code) {
  switch (code) {
    case 415: A.play(); break;
    case 19: A.pause(); break;
    case 10252: if (U.paused = !U.paused) A.pause(); else A.play(); break;
    case 413: A.stop(); break;
    case 417: A.jump(10000); break;
    case 412: A.jump(-10000); break;
    case 10009: A.stop(); A.close(); break;
  }
}
function playUrl() {
  var url = $('url').value.trim();
  if (!url) { U.toast('Enter a stream URL'); return; }
  A.open(url);
  A.setRect(0, 0, 1920, 1080);
  A.prepare(cb(function () { U.paused = false; A.play(); }), cb(function (code) { U.toast('Cannot play: ' + code); }));
}
