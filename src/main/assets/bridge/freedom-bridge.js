// The page side of the launcher's jsBridge (protocol 1), injected at document start. It talks to
// the native listener `jsBridge` and exposes window.freedom:
//   freedom.ready                 Promise of {appId, allowed} once the launcher answers hello
//   freedom.invoke(method, args)  Promise of the result value; rejects with an Error whose .code is
//                                 the bridge's error code (not_granted, invalid_args, ...)
//   freedom.on(event, handler)    subscribes to an event such as "sms.received"; returns a function
//                                 that unsubscribes
//   freedom.allowed               the granted method prefixes, kept current by "grants" messages
(function () {
  if (window.freedom || !window.jsBridge) return;
  var port = window.jsBridge;
  var nextId = 1;
  var pending = {};
  var handlers = {};
  var subIds = {};
  var resolveReady;
  var api = {
    appId: null,
    allowed: [],
    ready: new Promise(function (resolve) { resolveReady = resolve; }),
    invoke: function (method, args) {
      return new Promise(function (resolve, reject) {
        var id = String(nextId++);
        pending[id] = { resolve: resolve, reject: reject };
        send({ type: "invoke", id: id, method: method, args: args || {} });
      });
    },
    on: function (event, handler) {
      (handlers[event] = handlers[event] || []).push(handler);
      if (!subIds[event]) subscribe(event);
      return function () {
        var list = handlers[event] || [];
        var i = list.indexOf(handler);
        if (i >= 0) list.splice(i, 1);
        if (list.length === 0 && subIds[event]) {
          send({ type: "unsubscribe", event: event, id: subIds[event] });
          delete subIds[event];
        }
      };
    }
  };

  function send(message) { port.postMessage(JSON.stringify(message)); }

  function subscribe(event) {
    subIds[event] = String(nextId++);
    send({ type: "subscribe", event: event, id: subIds[event] });
  }

  port.onmessage = function (e) {
    var m;
    try { m = JSON.parse(e.data); } catch (x) { return; }
    if (m.type === "ready") {
      api.appId = m.appId;
      api.allowed = m.allowed || [];
      // hello clears the launcher's subscriptions, so the page's current ones are sent again.
      Object.keys(subIds).forEach(subscribe);
      resolveReady({ appId: api.appId, allowed: api.allowed });
    } else if (m.type === "grants") {
      api.allowed = m.allowed || [];
    } else if (m.type === "result") {
      var p = pending[m.id];
      if (!p) return;
      delete pending[m.id];
      if (m.ok) {
        p.resolve(m.value);
      } else {
        var err = new Error((m.error && m.error.message) || "bridge error");
        err.code = m.error && m.error.code;
        p.reject(err);
      }
    } else if (m.type === "event") {
      (handlers[m.name] || []).slice().forEach(function (h) {
        try { h(m.payload); } catch (x) { setTimeout(function () { throw x; }); }
      });
    }
  };

  window.freedom = api;
  send({ type: "hello" });
})();
