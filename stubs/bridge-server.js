#!/usr/bin/env node
// Stand-in for the PC bridge, the program on the user's PC that drives the IDE's AI agent and
// that Pelnonia pairs with. It is not that program: it keeps a small chat state of its own and
// plays the agent's part plainly (a sent message becomes a command that asks leave to run), so
// that the app's pairing, connection, commands, notifications and updates can run against it.
//
//   node stubs/bridge-server.js [--port 3847] [--host 127.0.0.1]
//        [--update-name 1.15.0 --update-code 49 --update-apk path/to/app.apk [--update-notes text]]
//
// It prints this run's pairing payloads; the code and token are new each run.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const { Server } = require('socket.io');

function option(name, fallback) {
  const i = process.argv.indexOf(`--${name}`);
  return i > 0 && i + 1 < process.argv.length ? process.argv[i + 1] : fallback;
}

const bind = option('host', '127.0.0.1');
const update = option('update-code') && {
  versionName: option('update-name', option('update-code')),
  versionCode: Number(option('update-code')),
  apk: option('update-apk'),
  releaseNotes: option('update-notes', ''),
};
const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const token = crypto.randomBytes(16).toString('hex');
let address = '';

// --- The state the phone sees ------------------------------------------------------------------
const chats = new Map([['Welcome', [{ id: 'm1', type: 'assistant', text: 'Stand-in bridge ready.' }]]]);
let nextId = 2;
const state = {
  connected: true,
  agentStatus: 'idle',
  mode: 'agent',
  model: 'stand-in',
  windows: [
    { id: 'w1', title: 'pelnonia', workspaceName: 'pelnonia' },
    { id: 'w2', title: 'website', workspaceName: 'website' },
  ],
  activeWindowId: 'w1',
  chatTabs: ['Welcome'],
  activeChatTab: 'Welcome',
  chatSessions: [],
  sidebarSections: [],
  messages: chats.get('Welcome'),
  followUpQueue: { count: 0, items: [], options: [{ id: 'send', label: 'Send now' }] },
  pendingApprovalCount: 0,
  pendingApproval: null,
  generation: 1,
};
const pinned = new Set();
const collapsed = new Set();

function workspaceName() {
  return state.windows.find((w) => w.id === state.activeWindowId).workspaceName;
}

function refreshSidebar() {
  const session = (title) => ({ id: `chat-${state.chatTabs.indexOf(title)}`, title, isActive: title === state.activeChatTab });
  state.chatSessions = state.chatTabs.map(session);
  const sections = [];
  if (pinned.size) sections.push({ id: 'pinned', name: 'Pinned', type: 'pinned', expanded: !collapsed.has('Pinned'), chats: [...pinned].map(session) });
  const name = workspaceName();
  sections.push({ id: 'workspace', name, type: 'workspace', expanded: !collapsed.has(name), chats: state.chatSessions });
  state.sidebarSections = sections;
}
refreshSidebar();

function patch(...keys) {
  state.generation += 1;
  const body = { generation: state.generation };
  for (const key of keys) body[key] = state[key];
  io.emit('state:patch', body);
}

function addMessage(type, text) {
  state.messages.push({ id: `m${nextId++}`, type, text });
}

// --- The agent's part ---------------------------------------------------------------------------
function askToRun(text) {
  state.agentStatus = 'running';
  patch('messages', 'agentStatus');
  const actions = [
    { type: 'approve', label: 'Run' },
    { type: 'reject', label: 'Skip' },
    { type: 'always', label: 'Always run' },
  ];
  state.pendingApproval = { title: 'Run command?', command: text, approvalReason: 'The agent wants to run this in the terminal', actions };
  state.pendingApprovalCount = 1;
  state.agentStatus = 'waiting_approval';
  patch('pendingApproval', 'pendingApprovalCount', 'agentStatus');
  io.emit('attention:required', {
    reason: 'approval',
    pendingApprovalCount: 1,
    workspaceName: workspaceName(),
    title: state.pendingApproval.title,
    command: text,
    approvalReason: state.pendingApproval.approvalReason,
    approveLabel: 'Run',
    rejectLabel: 'Skip',
    alwaysLabel: 'Always run',
  });
}

function settle(label) {
  const { command } = state.pendingApproval;
  addMessage('assistant', `${label}: ${command}`);
  state.pendingApproval = null;
  state.pendingApprovalCount = 0;
  state.agentStatus = 'idle';
  patch('messages', 'pendingApproval', 'pendingApprovalCount', 'agentStatus');
  io.emit('attention:cleared', {});
  io.emit('task:completed', { workspaceName: workspaceName(), chatTitle: state.activeChatTab });
}

function send(text) {
  if (!String(text || '').trim()) return 'Message is empty';
  if (state.pendingApproval) return 'The agent is waiting for an approval';
  addMessage('human', text);
  askToRun(text);
  return null;
}

function choose(type, label) {
  if (!state.pendingApproval) return 'Nothing to approve';
  const actions = state.pendingApproval.actions;
  const action = label ? actions.find((a) => a.label === label) : actions.find((a) => a.type === type);
  if (!action || (type === 'reject') !== (action.type === 'reject')) return `No ${type} action named ${label}`;
  settle(action.label);
  return null;
}

function switchTab(title) {
  if (!chats.has(title)) return `Unknown tab: ${title}`;
  state.activeChatTab = title;
  state.messages = chats.get(title);
  refreshSidebar();
  patch('activeChatTab', 'messages', 'chatSessions', 'sidebarSections');
  return null;
}

const commands = {
  send_message: (d) => send(d.text),
  queue_follow_up: (d) => {
    if (!String(d.text || '').trim()) return 'Message is empty';
    const items = state.followUpQueue.items;
    items.push({ id: `q${nextId++}`, index: items.length, text: d.text });
    state.followUpQueue.count = items.length;
    patch('followUpQueue');
    return null;
  },
  follow_up_action: (d) => {
    const items = state.followUpQueue.items;
    const i = d.itemIndex;
    if (!Number.isInteger(i) || i < 0 || i >= items.length) return `No queued follow-up at ${i}`;
    if (d.action !== 'remove' && d.action !== 'send') return `Unknown follow-up action: ${d.action}`;
    const [item] = items.splice(i, 1);
    items.forEach((it, n) => { it.index = n; });
    state.followUpQueue.count = items.length;
    patch('followUpQueue');
    return d.action === 'send' ? send(item.text) : null;
  },
  approve: (d) => choose('approve', d.label),
  reject: (d) => choose('reject', d.label),
  approve_all: () => choose('approve'),
  new_chat: () => {
    const title = `Chat ${state.chatTabs.length + 1}`;
    chats.set(title, []);
    state.chatTabs.push(title);
    patch('chatTabs');
    return switchTab(title);
  },
  switch_tab: (d) => switchTab(d.tabTitle),
  switch_window: (d) => {
    if (!state.windows.some((w) => w.id === d.windowId)) return `Unknown window: ${d.windowId}`;
    state.activeWindowId = d.windowId;
    refreshSidebar();
    patch('activeWindowId', 'sidebarSections');
    return null;
  },
  pin_chat: (d) => {
    if (!chats.has(d.tabTitle)) return `Unknown tab: ${d.tabTitle}`;
    pinned.add(d.tabTitle);
    refreshSidebar();
    patch('sidebarSections');
    return null;
  },
  unpin_chat: (d) => {
    if (!pinned.delete(d.tabTitle)) return `Not pinned: ${d.tabTitle}`;
    refreshSidebar();
    patch('sidebarSections');
    return null;
  },
  sidebar_action: (d) => {
    const section = state.sidebarSections.find((s) => s.name === d.sectionName);
    if (!section) return `Unknown section: ${d.sectionName}`;
    if (d.action === 'collapse') collapsed.add(section.name);
    else if (d.action === 'expand') collapsed.delete(section.name);
    else return `Unknown sidebar action: ${d.action}`;
    refreshSidebar();
    patch('sidebarSections');
    return null;
  },
  composer_action: (d) => {
    if (d.action !== 'mode' && d.action !== 'model') return `Unknown composer action: ${d.action}`;
    if (!String(d.id || '').trim()) return `No ${d.action} given`;
    state[d.action] = d.id;
    patch(d.action);
    return null;
  },
};

// --- HTTP: pairing and updates ------------------------------------------------------------------
function json(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (req.method === 'POST' && path === '/pair/exchange') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      let sent = '';
      try { sent = String(JSON.parse(body).code || '').trim(); } catch (e) { /* answered below */ }
      if (sent && sent === code) json(res, 200, { ok: true, serverUrl: address, token });
      else json(res, 401, { ok: false, error: sent ? 'Wrong pairing code' : 'Pairing code missing' });
    });
  } else if (req.method === 'GET' && path === '/update/latest') {
    if (!update) return json(res, 404, { error: 'No update offered' });
    json(res, 200, { versionName: update.versionName, versionCode: update.versionCode, apkUrl: '/update/app.apk', releaseNotes: update.releaseNotes });
  } else if (req.method === 'GET' && path === '/update/app.apk' && update) {
    fs.stat(update.apk, (err, st) => {
      if (err) return json(res, 404, { error: 'APK file missing' });
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': st.size });
      fs.createReadStream(update.apk).pipe(res);
    });
  } else {
    json(res, 404, { error: 'Not found' });
  }
});

// --- Socket.IO: state and commands --------------------------------------------------------------
const io = new Server(server);
io.use((socket, next) => {
  if (socket.handshake.auth && socket.handshake.auth.token === token) next();
  else next(new Error('unauthorized: bad token'));
});
io.on('connection', (socket) => {
  socket.emit('state:full', state);
  for (const [name, run] of Object.entries(commands)) {
    socket.on(`command:${name}`, (data, ack) => {
      const error = run(data || {});
      if (typeof ack === 'function') ack(error ? { ok: false, error } : { ok: true });
    });
  }
});

server.listen(Number(option('port', 3847)), bind, () => {
  address = `${bind}:${server.address().port}`;
  console.log(`pelnonia://pair?host=${address}&code=${code}`);
  console.log(`pelnonia://connect?host=${address}&token=${token}`);
});
