/*
 * ZZJSBridge H5 SDK (global build).
 *
 * Defines window.__ZZ_BRIDGE_API__, the object the native side binds to:
 *   api._bridge.setInvoker(fn)        native hands over the function that posts {id, method, params}
 *   api._bridge.setCapabilities(caps) {name: true, ...} of the native methods
 *   api._bridge.receive(envelope)     {id, ok: true, data} or {id, ok: false, code, message}
 *   api._bridge.emit(event, data)     native -> H5 events (login, logout, player:<id>:<event>, ...)
 *   api._exposeAliases(names)         also publishes the API as window[name] where that name is free
 * Calls made before the native side binds are queued and sent once the invoker is set.
 */
(function (window) {
  'use strict';
  if (window.__ZZ_BRIDGE_API__ && window.__ZZ_BRIDGE_API__._bridge) return;

  var seq = 0;
  var invoker = null;
  var queue = [];
  var pending = {};
  var listeners = {};
  var capabilities = {};
  var readyCallbacks = [];

  function isFunction(f) { return typeof f === 'function'; }

  function dispatch(event, data) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i](data); } catch (e) { if (window.console) console.error('[ZZJSBridge] listener error', event, e); }
    }
  }

  function send(payload) {
    if (invoker) invoker(payload); else queue.push(payload);
  }

  var bridge = {
    _nativeInvokerBound: false,
    setInvoker: function (fn) {
      invoker = isFunction(fn) ? fn : null;
      if (!invoker) return;
      var waiting = queue; queue = [];
      for (var i = 0; i < waiting.length; i++) invoker(waiting[i]);
      var cbs = readyCallbacks; readyCallbacks = [];
      for (var j = 0; j < cbs.length; j++) { try { cbs[j](api); } catch (e) { /* page callback */ } }
    },
    setCapabilities: function (caps) {
      capabilities = {};
      for (var k in caps) if (Object.prototype.hasOwnProperty.call(caps, k) && caps[k]) capabilities[k] = true;
      dispatch('capabilities', capabilities);
    },
    receive: function (envelope) {
      if (!envelope || envelope.id == null) return;
      var id = String(envelope.id);
      var p = pending[id];
      if (!p) return;
      delete pending[id];
      if (p.timer) clearTimeout(p.timer);
      if (envelope.ok) {
        p.resolve(envelope.data);
      } else {
        var err = new Error(envelope.message || 'bridge error');
        err.code = envelope.code;
        p.reject(err);
      }
    },
    emit: function (event, data) {
      dispatch(String(event), data);
    }
  };

  /** Calls a native method; resolves with its data, rejects with an Error carrying code. */
  function call(method, params, options) {
    return new Promise(function (resolve, reject) {
      var id = 'zz_' + (++seq) + '_' + Date.now();
      var entry = { resolve: resolve, reject: reject, timer: null };
      var timeout = options && options.timeout;
      if (timeout > 0) {
        entry.timer = setTimeout(function () {
          delete pending[id];
          var err = new Error('timeout: ' + method);
          err.code = 'timeout';
          reject(err);
        }, timeout);
      }
      pending[id] = entry;
      send({ id: id, method: method, params: params || {} });
    });
  }

  function on(event, fn) {
    if (!isFunction(fn)) return function () {};
    (listeners[event] = listeners[event] || []).push(fn);
    return function () { off(event, fn); };
  }

  function off(event, fn) {
    var list = listeners[event];
    if (!list) return;
    if (!fn) { delete listeners[event]; return; }
    var i = list.indexOf(fn);
    if (i >= 0) list.splice(i, 1);
  }

  /** A native full-screen player (see the native player.* methods); events come as player:<id>:<event>. */
  function Player(playerId) {
    this.playerId = playerId;
  }
  ['play', 'pause', 'stop', 'getVolume', 'getMuted', 'getPlaybackRate', 'getInfo', 'getMode', 'remove', 'destroy']
    .forEach(function (name) {
      Player.prototype[name] = function () { return call('player.' + name, { playerId: this.playerId }); };
    });
  Player.prototype.seek = function (time) { return call('player.seek', { playerId: this.playerId, time: time }); };
  Player.prototype.setVolume = function (volume) { return call('player.setVolume', { playerId: this.playerId, volume: volume }); };
  Player.prototype.setMuted = function (muted) { return call('player.setMuted', { playerId: this.playerId, muted: !!muted }); };
  Player.prototype.setPlaybackRate = function (rate) { return call('player.setPlaybackRate', { playerId: this.playerId, playbackRate: rate }); };
  Player.prototype.setSrc = function (src) { return call('player.setSrc', { playerId: this.playerId, src: src }); };
  Player.prototype.setMode = function (mode) { return call('player.setMode', { playerId: this.playerId, mode: mode }); };
  Player.prototype.updateContainer = function (container) {
    var params = container || {};
    params.playerId = this.playerId;
    return call('player.updateContainer', params);
  };
  Player.prototype.on = function (event, fn) { return on('player:' + this.playerId + ':' + event, fn); };
  Player.prototype.off = function (event, fn) { off('player:' + this.playerId + ':' + event, fn); };

  var api = {
    version: '1.0.0',
    _bridge: bridge,
    call: call,
    on: on,
    off: off,
    /** Runs fn once the native side has bound (at once if it already has). */
    ready: function (fn) {
      if (!isFunction(fn)) return;
      if (invoker) fn(api); else readyCallbacks.push(fn);
    },
    isNative: function () { return !!invoker; },
    hasCapability: function (name) { return capabilities[name] === true; },
    getCapabilities: function () { return call('getCapabilities'); },
    getUserInfo: function () { return call('getUserInfo'); },
    login: function () { return call('login'); },
    openScheme: function (url, closeWebView) { return call('openScheme', { url: url, closeWebView: !!closeWebView }); },
    system: { getSystemInfo: function () { return call('system.getSystemInfo'); } },
    app: { getAppInfo: function () { return call('app.getAppInfo'); } },
    device: { getDeviceInfo: function () { return call('device.getDeviceInfo'); } },
    createPlayer: function (options) {
      return call('createPlayer', options || {}).then(function (data) { return new Player(data.playerId); });
    },
    _exposeAliases: function (names) {
      for (var i = 0; names && i < names.length; i++) {
        if (typeof window[names[i]] === 'undefined') window[names[i]] = api;
      }
    }
  };

  window.__ZZ_BRIDGE_API__ = api;
})(window);
