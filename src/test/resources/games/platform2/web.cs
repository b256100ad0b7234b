# Web pages and links: a page in the game's web dialog (both action names), an XML page read from
# the page server (@SERVER@) and one that is not XML, store and link openers, the start video, and
# the trusted domain and server lists.
function Main_0
  str "ShowMiniWeb"
  null
  set 1
  str "@SERVER@/notice.html"
  append 1
  str "640,360"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "ShowUrlView"
  null
  set 1
  str "@SERVER@/help.html"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "paseXml"
  null
  set 1
  str "@SERVER@/notice.xml"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "paseXml"            # a page that is not XML
  null
  set 1
  str "@SERVER@/notice.html"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "giveAMark"
  null
  set 1
  str "com.rate.me"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "giveAMark"          # nothing to rate
  null
  int 8
  call Act_2
  pop
  str "sdkOpenUrl"
  null
  set 1
  str "https://forum.example/t/1"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "checkPackage"
  null
  set 1
  str "@PACKAGE@"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "checkPackage"
  null
  set 1
  str "no.such.app"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "jumpPackageOrUrl"
  null
  set 1
  str "@PACKAGE@"
  append 1
  str "game://open/mail"
  append 1
  str "https://store.example/app"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "jumpPackageOrUrl"
  null
  set 1
  str "no.such.app"
  append 1
  str "other://open"
  append 1
  str "https://store.example/other"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "PlayGC"
  null
  int 8
  call Act_2
  pop
  str "SetTrustDomain"
  null
  set 1
  str "cdn.mygame.example"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "SetTrustServer"
  null
  set 1
  str "00112233445566778899AABBCCDDEEFF00112233"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "web done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
