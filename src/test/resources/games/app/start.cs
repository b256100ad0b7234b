# J20 native views and the app. The test plays the user: it types in the input view, follows a
# gscallback: link in the web view and taps the video away. Built-ins: 1941500487 input view(text,
# hint, type 0 text/1 multiline/2 password, max length), -1706595569 web view(url, "w,h"),
# -1004558794 video view(file, dismissable), -1393179633 view data (newlines as /n), 426410232 hide,
# -318620366 screenshot on the next paint(file), 867433675 vibrate(ms, strength), 681844558 open URL,
# -1223786435 platform property(name), 97649242 ms per frame, 1937226257 ask for frames(n),
# -1163155950 close HTTP, 1704062009 close the game-server link, 2006572433 reload (restart),
# -210896415 exit, 815830021 file exists, -804281613 run time, 930210730 new array,
# 73596374 print, 1252859529 wait a frame. Names no engine layer knows: ExtRandomSeed_1 and
# ExtRandomInt_1 (the game's own, GameExtend); -65120089 doAction(name, [args]),
# -1626702538 state, -542156326 result (the platform, through Application).

# Waits (at most 10 s) until the shown view hands back its data and returns it.
function View_0
  builtin -804281613 0
  int 10000
  add
  store 0
wait:
  builtin -1393179633 0
  store 1
  load 1
  null
  ne
  builtin -804281613 0
  load 0
  gt
  or
  jumpf more
  load 1
  ret
more:
  builtin 1252859529 0
  pop
  jump wait

# Waits the given milliseconds of run time, a frame at a time, drawing a rectangle each frame
# (-1927375779 screen pass, -1759097887 fill rect) so that frames get painted.
function Sleep_1
  set 0
  builtin -804281613 0
  load 0
  add
  store 0
sleep:
  int 0
  builtin -1927375779 1
  pop
  float 100
  float 80
  float 320
  float 200
  builtin -1759097887 4
  pop
  builtin 1252859529 0
  pop
  builtin -804281613 0
  load 0
  lt
  jumpf_keep done
  pop
  jump sleep
done:
  ret

function Main_0
  str "Restarted"
  int 1
  get global
  jumpf first
  str "restarted"
  builtin 73596374 1
  pop
  str "Restarted"
  int 1
  null
  put global
  builtin -210896415 0
  pop
  str "exit asked"
  builtin 73596374 1
  pop
  jump idle

first:
  # the input view: a multiline text the user rewrites, then a field the user empties
  str "one/ntwo"
  str "say"
  int 1
  int 20
  builtin 1941500487 4
  pop
  str "input shown"
  builtin 73596374 1
  pop
  str "input ["
  int 4
  call View_0
  add
  str "]"
  add
  builtin 73596374 1
  pop
  # the data is handed out once (-1597173095: view data as it is)
  str "again "
  builtin -1597173095 0
  add
  builtin 73596374 1
  pop
  str "keep"
  str "name"
  int 0
  int 8
  builtin 1941500487 4
  pop
  str "input shown"
  builtin 73596374 1
  pop
  str "input ["
  int 4
  call View_0
  add
  str "]"
  add
  builtin 73596374 1
  pop

  # the web view ends on a gscallback: link, which brings its data back
  str "about:blank"
  str "800,480"
  builtin -1706595569 2
  pop
  str "web shown"
  builtin 73596374 1
  pop
  str "web ["
  int 4
  call View_0
  add
  str "]"
  add
  builtin 73596374 1
  pop
  builtin 426410232 0
  pop

  # the video view, dismissed by a tap, reports an empty text
  str "intro.mp4"
  bool true
  builtin -1004558794 2
  pop
  str "video shown"
  builtin 73596374 1
  pop
  str "video ["
  int 4
  call View_0
  add
  str "]"
  add
  builtin 73596374 1
  pop
  # hiding with nothing shown does nothing
  builtin 426410232 0
  pop

  # device and app
  str "shot.png"
  builtin -318620366 1
  pop
  int 150
  int 0
  builtin 867433675 2
  pop
  str "open url "
  str "http://localhost/help"
  builtin 681844558 1
  add
  str " property "
  add
  str "model"
  builtin -1223786435 1
  add
  str " frame ms >= 0 "
  add
  builtin 97649242 0
  int 0
  ge
  add
  str " screen "
  add
  str "ScreenW"
  int 1
  get global
  add
  str "x"
  add
  str "ScreenH"
  int 1
  get global
  add
  builtin 73596374 1
  pop
  int 2
  builtin 1937226257 1
  pop
  builtin -1163155950 0
  pop
  builtin 1704062009 0
  pop
  # the screenshot is taken on the next painted frame: wait for it (at most 5 s)
  builtin -804281613 0
  int 5000
  add
  store 1
shot:
  int 100
  int 4
  call Sleep_1
  pop
  str "shot.png"
  builtin 815830021 1
  builtin -804281613 0
  load 1
  gt
  or
  jumpf shot
  str "screenshot "
  str "shot.png"
  builtin 815830021 1
  add
  builtin 73596374 1
  pop

  # names no engine layer knows: the game's own (GameExtend), then the platform's (Application)
  int 42
  int 0
  call ExtRandomSeed_1
  pop
  str "random "
  int 100
  int 0
  call ExtRandomInt_1
  add
  builtin 73596374 1
  pop
  builtin 930210730 0
  store 0
  str "copied text"
  append 0
  str "SetClipboardTxt"
  load 0
  builtin -65120089 2
  pop
  str "GetClipboardTxt"
  null
  builtin -65120089 2
  pop
  str "platform "
  builtin -1626702538 0
  add
  str " "
  add
  builtin -542156326 0
  add
  builtin 73596374 1
  pop

  # reload: config.cs and start.cs run again; upper-case globals stay
  str "Restarted"
  int 1
  bool true
  put global
  str "reload"
  builtin 73596374 1
  pop
  builtin 2006572433 0
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
