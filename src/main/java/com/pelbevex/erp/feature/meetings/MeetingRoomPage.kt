package com.pelbevex.erp.feature.meetings

/**
 * Meeting room page shown in a WebView. The `__CFG__` placeholder holds the base64-encoded JSON
 * configuration of the meeting; the page reports back through the `PELBEVEXBridge` object and is
 * driven through `window.pelbevexMeet`.
 */
val MeetingRoomPage = """<!doctype html><html dir="rtl"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"><style>
*{box-sizing:border-box}html,body{margin:0;width:100%;height:100%;background:#111315;font-family:system-ui,-apple-system,'Segoe UI',sans-serif;overflow:hidden;color:#fff}
#grid{width:100%;height:100%;padding:76px 12px 112px;display:grid;gap:10px;grid-template-columns:1fr;grid-auto-rows:minmax(0,1fr)}
#grid.pinned{grid-template-columns:repeat(4,minmax(0,1fr))!important;grid-template-rows:minmax(0,1fr) 92px;grid-auto-rows:92px}
#grid.pinned .tile.pinned{grid-column:1/-1;grid-row:1}
.tile{position:relative;background:#1c1f23;border-radius:26px;overflow:hidden;min-height:0;border:2px solid transparent;transition:border-color .2s,box-shadow .2s}
.tile.speaking{border-color:#e8eaed;box-shadow:0 0 0 4px #e8eaed22}
.tile video{width:100%;height:100%;object-fit:cover;background:#1c1f23;display:block}
.tile.mirror video{transform:scaleX(-1)}
.tile.pip{position:fixed;width:108px;height:146px;left:14px;bottom:124px;z-index:5;border-color:#ffffff2e;box-shadow:0 10px 28px #000a;border-radius:20px}
.tile.pip.speaking{border-color:#e8eaed}
.tile.pip .avatar .ini{font-size:24px;width:52px;height:52px}.tile.pip .note{display:none}
.name{position:absolute;right:10px;bottom:10px;background:#0009;-webkit-backdrop-filter:blur(8px);backdrop-filter:blur(8px);border-radius:12px;padding:5px 10px;font-size:12.5px;z-index:3;display:flex;gap:5px;align-items:center;max-width:85%}
.name span{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.badges{position:absolute;left:8px;top:8px;z-index:3;display:flex;gap:4px}
.badge{background:#000a;border-radius:50%;width:28px;height:28px;display:none;align-items:center;justify-content:center;font-size:15px}
.badge.on{display:flex}.badge.mic{background:#b91c1ccc}
.q{display:inline-flex;gap:1px;align-items:flex-end;height:11px}.q i{width:3px;background:#fff6;border-radius:1px}.q i:nth-child(1){height:4px}.q i:nth-child(2){height:7px}.q i:nth-child(3){height:11px}
.q.g i{background:#34d399}.q.f i:nth-child(-n+2){background:#fbbf24}.q.p i:nth-child(1){background:#f87171}
.avatar{position:absolute;inset:0;display:flex;flex-direction:column;gap:12px;align-items:center;justify-content:center;background:#1c1f23;z-index:1}
.avatar .ini{width:88px;height:88px;border-radius:50%;background:#2c3137;color:#e8eaed;display:flex;align-items:center;justify-content:center;font-size:34px;font-weight:700}
.note{font-size:12.5px;color:#9aa0a6;padding:0 18px;text-align:center}
.float{position:absolute;bottom:40px;font-size:38px;z-index:6;animation:up 2.6s ease-out forwards;pointer-events:none}
@keyframes up{0%{transform:translateY(0) scale(.6);opacity:0}15%{opacity:1;transform:translateY(-20px) scale(1.1)}100%{transform:translateY(-220px) scale(1);opacity:0}}
#wait{position:fixed;left:14px;right:14px;bottom:124px;z-index:4;background:#1c1f23f2;border:1px solid #ffffff14;border-radius:22px;padding:14px 16px;font-size:13px;line-height:1.8;display:none;text-align:center}
#wait b{font-size:18px;letter-spacing:2px;direction:ltr;display:inline-block}
#lobby{position:fixed;left:14px;right:14px;bottom:124px;z-index:7;background:#1c1f23f5;border:1px solid #ffffff14;border-radius:26px;padding:20px 18px;text-align:center;display:none}
#lobby h2{margin:0 0 6px;font-size:19px;font-weight:600}#lobby p{margin:0 0 14px;font-size:13px;color:#9aa0a6;line-height:1.7}
#lobby button{border:0;border-radius:24px;background:#e8eaed;color:#111315;font:inherit;font-size:15px;font-weight:600;padding:12px 26px;width:100%}
#lobby .lvl{height:6px;background:#ffffff1a;border-radius:4px;margin:4px 0 12px;overflow:hidden}#lobby .lvl i{display:block;height:100%;width:0;background:#e8eaed;transition:width .1s}
</style></head><body><div id="grid"></div><div id="wait"></div>
<div id="lobby"><h2 id="lbTitle"></h2><p>تأكد من الصورة والصوت قبل الدخول. يمكنك تشغيل الكاميرا والميكروفون أو إيقافهما من الأزرار بالأسفل.</p><div class="lvl"><i id="lbLvl"></i></div><button id="lbGo">انضم الآن</button></div>
<script>
"use strict";
const cfg=JSON.parse(decodeURIComponent(escape(atob('__CFG__'))));
const peers=new Map(),names=new Map(),remoteStreams=new Map(),pendingIce=new Map(),media=new Map(),levels=new Map(),restartTimers=new Map();
let localStream=new MediaStream(),socket=null,manualClose=false,attempts=0,facing='user',myAudio=!!cfg.audio,myVideo=!!cfg.video&&!cfg.audioOnly,myHand=false,joined=false,pinnedId=null,audioCtx=null;
const emit=(type,o)=>{try{PELBEVEXBridge.emit(JSON.stringify(Object.assign({type:type},o||{})))}catch(e){}};
const byId=id=>document.getElementById(id);
function initials(n){return (n||'A').trim().split(/\s+/).slice(0,2).map(x=>x[0]||'').join('').toUpperCase()||'A'}
function tileId(id){return 'tile-'+String(id).replace(/[^a-zA-Z0-9_-]/g,'_')}
function ensureTile(id,name,isLocal){let el=byId(tileId(id));if(el)return el;el=document.createElement('div');el.className='tile'+(isLocal?' self':'');el.id=tileId(id);el.dataset.pid=id;
 el.innerHTML='<div class="avatar"><span class="ini"></span><span class="note"></span></div><video autoplay playsinline'+(isLocal?' muted':'')+'></video><div class="badges"><span class="badge hand">✋</span><span class="badge mic">🔇</span></div><div class="name"><span class="q"><i></i><i></i><i></i></span><span class="nm"></span></div>';
 el.querySelector('.ini').textContent=initials(name);el.querySelector('.nm').textContent=isLocal?'أنت':(name||'مشارك');el.querySelector('.note').textContent=isLocal?'الكاميرا متوقفة':'بانتظار الصورة…';if(isLocal)el.querySelector('.q').style.display='none';
 el.onclick=()=>{pin(pinnedId===id?null:id)};byId('grid').appendChild(el);layout();return el}
function pin(id){pinnedId=id;document.querySelectorAll('.tile').forEach(t=>t.classList.toggle('pinned',t.dataset.pid===id));byId('grid').classList.toggle('pinned',!!id);layout()}
function layout(){const all=[...document.querySelectorAll('.tile')];const self=all.find(t=>t.classList.contains('self'));const remote=all.filter(t=>t!==self);
 if(self)self.classList.toggle('pip',remote.length>0&&!pinnedId);const n=Math.max(remote.length,1);if(!pinnedId)byId('grid').style.gridTemplateColumns=n<=1?'1fr':(n<=4?'repeat(2,minmax(0,1fr))':'repeat(3,minmax(0,1fr))');
 const w=byId('wait');if(joined&&remote.length===0){w.style.display='block';w.innerHTML='لا أحد غيرك في الاجتماع بعد.<br>شارك الرمز ليدخل الآخرون:<br><b></b>';w.querySelector('b').textContent=cfg.meetingCode||''}else w.style.display='none';
 adaptQuality();roster()}
function showFace(el,on,note){el.querySelector('.avatar').style.display=on?'none':'flex';if(note)el.querySelector('.note').textContent=note}
function setBadges(id){const el=byId(tileId(id));if(!el)return;const st=id===cfg.participantId?{audio:myAudio,hand:myHand}:(media.get(id)||{audio:true,hand:false});el.querySelector('.badge.mic').classList.toggle('on',st.audio===false);el.querySelector('.badge.hand').classList.toggle('on',!!st.hand)}
function bindStream(id,name,stream,isLocal){const el=ensureTile(id,name,isLocal);const v=el.querySelector('video');v.srcObject=new MediaStream(stream.getTracks());v.play().catch(()=>{});if(isLocal)el.classList.toggle('mirror',facing==='user');
 const live=stream.getVideoTracks().some(t=>t.enabled&&t.readyState==='live');showFace(el,false,isLocal?(live?'جارٍ تشغيل الكاميرا…':'الكاميرا متوقفة'):(live?'بانتظار الصورة…':'الكاميرا متوقفة عند '+(name||'المشارك')));
 if(live){const check=()=>{if(v.videoWidth>0)showFace(el,true)};v.onloadeddata=check;v.onplaying=check;v.onresize=check;setTimeout(check,700);setTimeout(()=>{if(v.videoWidth===0)showFace(el,false,isLocal?'لا تصل صورة من الكاميرا. أغلقها وافتحها.':'لم تصل الصورة بعد…')},6000)}
 if(stream.getAudioTracks().length)attachLevel(id,stream);setBadges(id)}
// ---- who is speaking
function ctx(){if(!audioCtx){try{audioCtx=new (window.AudioContext||window.webkitAudioContext)()}catch(e){}}if(audioCtx&&audioCtx.state==='suspended')audioCtx.resume().catch(()=>{});return audioCtx}
function attachLevel(id,stream){const c=ctx();if(!c)return;const tr=stream.getAudioTracks()[0];if(!tr)return;const old=levels.get(id);if(old&&old.track===tr)return;try{const src=c.createMediaStreamSource(new MediaStream([tr]));const an=c.createAnalyser();an.fftSize=512;src.connect(an);levels.set(id,{an:an,data:new Uint8Array(an.fftSize),track:tr,hold:0})}catch(e){}}
setInterval(()=>{for(const [id,l] of levels){l.an.getByteTimeDomainData(l.data);let s=0;for(let i=0;i<l.data.length;i+=4){const d=(l.data[i]-128)/128;s+=d*d}const rms=Math.sqrt(s/(l.data.length/4));
 const muted=id===cfg.participantId?!myAudio:((media.get(id)||{}).audio===false);const talking=!muted&&rms>0.035;l.hold=talking?6:Math.max(0,l.hold-1);const el=byId(tileId(id));if(el)el.classList.toggle('speaking',l.hold>0);
 if(id===cfg.participantId){const b=byId('lbLvl');if(b)b.style.width=Math.min(100,rms*400)+'%'}}},150);
// ---- media
function audioConstraints(){return {echoCancellation:true,noiseSuppression:true,autoGainControl:true}}
function videoConstraints(){return {facingMode:facing,width:{ideal:1280},height:{ideal:720},frameRate:{ideal:24,max:30}}}
async function ensureMedia(){const c={audio:myAudio?audioConstraints():false,video:myVideo?videoConstraints():false};if(!c.audio&&!c.video){bindStream(cfg.participantId,cfg.participantName,localStream,true);return}
 try{localStream=await navigator.mediaDevices.getUserMedia(c)}catch(e){myAudio=false;myVideo=false;emit('error',{text:'تعذر تشغيل الكاميرا أو الميكروفون. يمكنك متابعة الاجتماع بدونها.'})}bindStream(cfg.participantId,cfg.participantName,localStream,true)}
function send(type,to,payload){if(socket&&socket.readyState===WebSocket.OPEN)socket.send(JSON.stringify({type:type,to:to,payload:payload}))}
function myState(){return {audio:myAudio,video:myVideo,hand:myHand}}
// ---- peers
function createPeer(id,name){if(peers.has(id))return peers.get(id);if(name)names.set(id,name);const pc=new RTCPeerConnection({iceServers:cfg.ice||[],bundlePolicy:'max-bundle'});peers.set(id,pc);
 localStream.getTracks().forEach(t=>pc.addTrack(t,localStream));
 pc.onicecandidate=e=>{if(e.candidate)send('ice',id,{candidate:e.candidate})};
 pc.ontrack=e=>{let s=remoteStreams.get(id);if(!s){s=new MediaStream();remoteStreams.set(id,s)}if(!s.getTracks().includes(e.track))s.addTrack(e.track);bindStream(id,names.get(id)||name||id,s,false)};
 ensureTile(id,names.get(id)||name||'مشارك',false);
 pc.onconnectionstatechange=()=>{const st=pc.connectionState;
  if(st==='connected'){clearTimeout(restartTimers.get(id));emit('status',{text:'متصل — '+(peers.size+1)+' مشاركين'});adaptQuality()}
  else if(st==='disconnected'||st==='failed'){clearTimeout(restartTimers.get(id));restartTimers.set(id,setTimeout(()=>restartIce(id),st==='failed'?300:3500))}};
 return pc}
// the route between two phones is rebuilt (one side asks, the other answers) when the network changes
async function restartIce(id){const pc=peers.get(id);if(!pc||pc.connectionState==='connected')return;
 if(String(cfg.participantId)<String(id)){try{pc.restartIce&&pc.restartIce();await pc.setLocalDescription(await pc.createOffer({iceRestart:true}));send('offer',id,{sdp:pc.localDescription})}catch(e){}}
 if(pc.connectionState==='failed'){const el=byId(tileId(id));if(el)showFace(el,false,'يُعاد الاتصال بهذا المشارك… إن استمر يلزم خادم TURN (Meetings:IceServers).')}}
async function makeOffer(id,name){const pc=createPeer(id,name);await pc.setLocalDescription(await pc.createOffer());send('offer',id,{sdp:pc.localDescription})}
async function flushIce(id,pc){const q=pendingIce.get(id)||[];pendingIce.delete(id);for(const c of q)try{await pc.addIceCandidate(c)}catch(e){}}
function floatReaction(id,e){const el=byId(tileId(id))||document.querySelector('.tile');if(!el)return;const f=document.createElement('div');f.className='float';f.textContent=e;f.style.left=(20+Math.random()*50)+'%';(el.classList.contains('pip')?document.body:el).appendChild(f);setTimeout(()=>f.remove(),2700)}
async function onSignal(m){const p=m.payload||{};
 if(m.type==='offer'){const pc=createPeer(m.from,m.fromName);await pc.setRemoteDescription(p.sdp);await flushIce(m.from,pc);await pc.setLocalDescription(await pc.createAnswer());send('answer',m.from,{sdp:pc.localDescription})}
 else if(m.type==='answer'){const pc=peers.get(m.from);if(pc&&pc.signalingState==='have-local-offer'){await pc.setRemoteDescription(p.sdp);await flushIce(m.from,pc)}}
 else if(m.type==='ice'){const pc=peers.get(m.from)||createPeer(m.from,m.fromName);if(p.candidate){if(pc.remoteDescription)try{await pc.addIceCandidate(p.candidate)}catch(e){}else{const q=pendingIce.get(m.from)||[];q.push(p.candidate);pendingIce.set(m.from,q)}}}
 else if(m.type==='chat'){emit('chat',{sender:m.fromName||'مشارك',text:String(p.text||'').slice(0,500),own:false})}
 else if(m.type==='media-state'){const st=Object.assign({audio:true,video:true,hand:false},media.get(m.from)||{},p);media.set(m.from,st);const el=byId(tileId(m.from));
  if(el&&typeof p.video==='boolean'){if(!p.video)showFace(el,false,'الكاميرا متوقفة عند '+(names.get(m.from)||m.fromName||'المشارك'));else{const v=el.querySelector('video');if(v.videoWidth>0)showFace(el,true)}}setBadges(m.from);roster()}
 else if(m.type==='hand'){const st=Object.assign({audio:true,video:true},media.get(m.from)||{},{hand:!!p.up});media.set(m.from,st);setBadges(m.from);roster();emit('hand',{name:names.get(m.from)||m.fromName||'مشارك',up:!!p.up,own:false})}
 else if(m.type==='reaction'){floatReaction(m.from,String(p.e||'👍').slice(0,4))}}
function removePeer(id){const pc=peers.get(id);if(pc){try{pc.close()}catch(e){}peers.delete(id)}remoteStreams.delete(id);pendingIce.delete(id);levels.delete(id);media.delete(id);const el=byId(tileId(id));if(el)el.remove();if(pinnedId===id)pin(null);layout();emit('peers',{count:peers.size+1})}
function dropAllPeers(){for(const id of [...peers.keys()])removePeer(id)}
function roster(){const people=[{id:cfg.participantId,name:cfg.participantName,audio:myAudio,video:myVideo,hand:myHand,self:true}];
 document.querySelectorAll('.tile:not(.self)').forEach(t=>{const id=t.dataset.pid;const st=media.get(id)||{};people.push({id:id,name:names.get(id)||'مشارك',audio:st.audio!==false,video:st.video!==false,hand:!!st.hand,self:false})});emit('roster',{people:people})}
// ---- video quality follows the number of people
async function adaptQuality(){const n=peers.size+1;const max=n<=2?1500000:n<=4?800000:n<=6?450000:300000;const scale=n<=2?1:n<=4?1.5:2;
 for(const pc of peers.values())for(const s of pc.getSenders()){if(!s.track||s.track.kind!=='video'||!s.getParameters)continue;try{const pr=s.getParameters();if(!pr.encodings||!pr.encodings.length)pr.encodings=[{}];pr.encodings[0].maxBitrate=max;pr.encodings[0].scaleResolutionDownBy=scale;await s.setParameters(pr)}catch(e){}}}
// ---- link quality on each tile
setInterval(async()=>{for(const [id,pc] of peers){try{const stats=await pc.getStats();let rtt=null,lost=0,recv=0;stats.forEach(r=>{if(r.type==='candidate-pair'&&r.state==='succeeded'&&r.nominated&&r.currentRoundTripTime!=null)rtt=r.currentRoundTripTime;if(r.type==='inbound-rtp'){lost+=r.packetsLost||0;recv+=r.packetsReceived||0}});
 const loss=recv+lost>0?lost/(recv+lost):0;const q=rtt==null?'':(rtt<.15&&loss<.02?'g':rtt<.4&&loss<.08?'f':'p');const el=byId(tileId(id));if(el){const b=el.querySelector('.q');b.className='q '+q}}catch(e){}}},3000);
// ---- the signalling connection, which comes back by itself
function connect(){manualClose=false;const url=cfg.wsBase+cfg.wsPath+'?roomId='+encodeURIComponent(cfg.roomId)+'&joinToken='+encodeURIComponent(cfg.joinToken)+'&participantId='+encodeURIComponent(cfg.participantId)+'&participantName='+encodeURIComponent(cfg.participantName);
 emit('status',{text:attempts?'يُعاد الاتصال… ('+attempts+')':'جارٍ الاتصال…'});
 try{socket=new WebSocket(url)}catch(e){return retry(0)}
 socket.onopen=()=>{attempts=0};
 socket.onmessage=async e=>{try{const m=JSON.parse(e.data);
  if(m.type==='welcome'){dropAllPeers();joined=true;emit('joined');emit('status',{text:'متصل بالاجتماع'});send('media-state',null,myState());if(myHand)send('hand',null,{up:true});emit('peers',{count:(m.peers||[]).length+1});for(const peer of (m.peers||[])){names.set(peer.id,peer.name||'مشارك');await makeOffer(peer.id,peer.name)}layout()}
  else if(m.type==='peer-joined'){if(m.id){names.set(m.id,m.name||'مشارك');ensureTile(m.id,m.name||'مشارك',false);send('media-state',m.id,myState());if(myHand)send('hand',m.id,{up:true})}emit('peers',{count:peers.size+2});roster()}
  else if(m.type==='peer-left'){removePeer(m.id)}
  else if(m.type==='ended'){manualClose=true;emit('ended')}
  else await onSignal(m)}catch(err){emit('error',{text:'حدث خطأ أثناء مزامنة الاجتماع.'})}};
 socket.onclose=ev=>{if(!manualClose)retry(ev&&ev.code)}}
function retry(code){attempts++;if(attempts>8){emit('error',{text:'تعذر الاتصال بخادم الاجتماع'+(code?' (رمز '+code+')':'')+'. تحقق من الشبكة ثم ادخل من جديد.'});return}
 emit('status',{text:'انقطع الاتصال — يُعاد الاتصال خلال '+Math.min(16,1<<(attempts-1))+' ث'});setTimeout(()=>{if(!manualClose&&(!socket||socket.readyState>1))connect()},Math.min(16000,1000*(1<<(attempts-1))))}
window.addEventListener('online',()=>{if(!manualClose&&(!socket||socket.readyState>1)){attempts=0;connect()}});
// ---- adding a microphone or camera allowed after going in
async function addKind(kind){try{const s=await navigator.mediaDevices.getUserMedia(kind==='audio'?{audio:audioConstraints()}:{video:videoConstraints()});const track=kind==='audio'?s.getAudioTracks()[0]:s.getVideoTracks()[0];if(!track)return;localStream.addTrack(track);
 for(const [id,pc] of peers){pc.addTrack(track,localStream);try{await pc.setLocalDescription(await pc.createOffer());send('offer',id,{sdp:pc.localDescription})}catch(e){}}bindStream(cfg.participantId,cfg.participantName,localStream,true);adaptQuality()}
 catch(e){emit('error',{text:kind==='audio'?'لم يُمنح إذن الميكروفون.':'لم يُمنح إذن الكاميرا.'})}}
window.pelbevexMeet={
 setAudio:async on=>{myAudio=on;const t=localStream.getAudioTracks()[0];if(!t&&on)await addKind('audio');else if(t)t.enabled=on;send('media-state',null,myState());setBadges(cfg.participantId);roster()},
 setVideo:async on=>{if(cfg.audioOnly&&on&&!localStream.getVideoTracks().length&&!joined){}myVideo=on;const t=localStream.getVideoTracks()[0];if(!t&&on)await addKind('video');else if(t)t.enabled=on;bindStream(cfg.participantId,cfg.participantName,localStream,true);send('media-state',null,myState());roster()},
 switchCamera:async()=>{if(!myVideo)return;facing=facing==='user'?'environment':'user';try{const old=localStream.getVideoTracks()[0];if(old){localStream.removeTrack(old);old.stop()}const s=await navigator.mediaDevices.getUserMedia({video:videoConstraints()});const nt=s.getVideoTracks()[0];localStream.addTrack(nt);
  for(const pc of peers.values()){const sn=pc.getSenders().find(x=>x.track&&x.track.kind==='video')||pc.getSenders().find(x=>!x.track);if(sn)await sn.replaceTrack(nt)}bindStream(cfg.participantId,cfg.participantName,localStream,true)}catch(e){
  if(!localStream.getVideoTracks().length){facing=facing==='user'?'environment':'user';try{const s=await navigator.mediaDevices.getUserMedia({video:videoConstraints()});const nt=s.getVideoTracks()[0];localStream.addTrack(nt);for(const pc of peers.values()){const sn=pc.getSenders().find(x=>x.track&&x.track.kind==='video')||pc.getSenders().find(x=>!x.track);if(sn)await sn.replaceTrack(nt)}}catch(e2){myVideo=false;send('media-state',null,myState());roster()}bindStream(cfg.participantId,cfg.participantName,localStream,true)}
  emit('error',{text:'تعذر تبديل الكاميرا.'})}},
 setHand:up=>{myHand=!!up;send('hand',null,{up:myHand});setBadges(cfg.participantId);roster();emit('hand',{name:'أنت',up:myHand,own:true})},
 react:e=>{send('reaction',null,{e:e});floatReaction(cfg.participantId,e)},
 unpin:()=>pin(null),
 sendChatFromBase64:b=>{const text=decodeURIComponent(escape(atob(b))).trim().slice(0,500);if(!text)return;send('chat',null,{text:text});emit('chat',{sender:'أنت',text:text,own:true})},
 leave:()=>{manualClose=true;try{socket&&socket.close()}catch(e){}for(const pc of peers.values())try{pc.close()}catch(e){}peers.clear();localStream.getTracks().forEach(t=>t.stop());emit('status',{text:'غادرت الاجتماع'})}};
(async()=>{ensureTile(cfg.participantId,cfg.participantName,true);await ensureMedia();
 if(cfg.lobby){byId('lbTitle').textContent=cfg.title||'اجتماع';byId('lobby').style.display='block';byId('lbGo').onclick=()=>{byId('lobby').style.display='none';ctx();connect()}}
 else connect()})();
</script></body></html>
"""
