// The page that holds the links applet (document.applets.links) in the stand-in applet host. The
// page functions print what the applet asks them to show. onload() watches the applet's "partner"
// and logs in with its loginName and password; once the partner is online the page opens an IM to
// it. A page given "say" types that text and sends it: when it opens the IM to its partner, or in
// answer to the first line an IM brings.
var links, partner, say, imOpen = false, said = false;

function show(text) { java.lang.System.out.println(text); }

function appletStarted() {}
function internal_ActiveAutoAway(active) {}
function appletLoggedIn(id, name) { show("logged in: " + name + " (" + id + ")"); }
function appletLoggedOut(reason) { show("logged out: " + reason); }
function userStatusChanged(id, name, type, desc, msg) {
  show(name + " (" + id + "): " + type + " " + desc);
  if (id == partner && type != 0 && !imOpen) { imOpen = true; links.createIm(id); }
}
function showSendDeniedMsg(code, name) { show("cannot send to " + name + ": " + code); }
function openImWindow(id, name, enableIM, enableCall, extra, index, winName, upgraded, noVoice) {
  links.startIm(name, id, true);
  if (id == partner) speak();
}
function writeToTranscript(who, name, text) {
  show(name + ": " + text);
  if (who == 2) speak();
}
function setTypingStatus(id, typing) { show(id + (typing ? " is typing" : " stopped typing")); }
function disableChat() {}
function speak() {
  if (say && !said) { said = true; responding(true); sendText(say); }
}

// what the chat input applet calls
function inputAppletStarted() {}
function responding(on) { links.setIsTyping(on); }
function sendText(text) { links.sendText(text); }

function onload() {
  links = document.applets.links;
  partner = links.getParameter("partner");
  say = links.getParameter("say");
  setInterval("eval(String(links.getCommand()))", 200);
  if (partner) links.watchUsers(partner, true);
  links.autoLogin();
}
