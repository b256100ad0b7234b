# Crash listening: the game points the crash reporter, started by the platform, at its collector
# (@SERVER@) with its own key and debug on.
function Main_0
  str "ListenCrash"
  null
  set 1
  str "key-9"
  append 1
  str "20-2"
  append 1
  str "@SERVER@"
  append 1
  str "true"
  append 1
  load 1
  int 8
  call Act_2
  pop
  str "crash done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
