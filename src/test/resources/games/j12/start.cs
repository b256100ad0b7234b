# J12: files and resources. Paths of files are relative to the game's folder; the game's own
# files are in its patch folder, and the test put a newer outline archive in out/2000/.
function Main_0
  str "notes/a.txt"
  str "hello"
  builtin 1180984258 2 # write text to a file
  pop
  str "written, exists "
  str "notes/a.txt"
  builtin 815830021 1 # file exists
  add
  builtin 73596374 1 # print
  pop
  str "notes/a.txt"
  builtin -1142564935 1 # delete a file
  pop
  str "notes/none.txt"
  builtin -1142564935 1 # a file that is not there: nothing happens
  pop
  str "deleted, exists "
  str "notes/a.txt"
  builtin 815830021 1
  add
  builtin 73596374 1
  pop
  str "cache/x/1.txt"
  str "1"
  builtin 1180984258 2
  pop
  str "cache/2.txt"
  str "2"
  builtin 1180984258 2
  pop
  str "cache"
  builtin 263664210 1 # clear a folder
  pop
  str "cleared: file "
  str "cache/2.txt"
  builtin 815830021 1
  add
  str " sub folder "
  add
  str "cache/x"
  builtin 815830021 1
  add
  str " folder "
  add
  str "cache"
  builtin 815830021 1
  add
  builtin 73596374 1
  pop
  str "resource start.cs "
  str "start.cs"
  builtin 978338455 1 # resource exists
  add
  str " mod2.cs "
  add
  str "mod2.cs"
  builtin 978338455 1
  add
  str " free space known "
  add
  builtin 1539951093 0 # free space in MB
  int 0
  gt
  add
  builtin 73596374 1
  pop
  str "mod.cs"
  builtin 205528677 1 # include a script
  pop
  str "says: "
  int 10
  call Version_0
  add
  builtin 73596374 1
  pop
  # a version list naming a newer outline archive, then the outline
  str "version.json"
  str "{"version":1,"2000":["update.out"]}"
  builtin 1180984258 2
  pop
  builtin -264712125 0 # load the version list
  pop
  builtin -1102673619 0 # load the outline archives
  pop
  str "outline loaded, resource mod2.cs "
  str "mod2.cs"
  builtin 978338455 1
  add
  builtin 73596374 1
  pop
  str "mod2.cs"
  builtin 205528677 1
  pop
  str "says: "
  int 10
  call Extra_0
  add
  builtin 73596374 1
  pop
  # with the patch off its files no longer count
  bool false
  builtin 1882134131 1 # patch on or off
  pop
  str "patch off, resource start.cs "
  str "start.cs"
  builtin 978338455 1
  add
  builtin 73596374 1
  pop
  # without the patch copy of the module, turning the patch on reloads it from the outline
  str "patch/mod.cs"
  builtin -1142564935 1
  pop
  bool true
  builtin 1882134131 1
  pop
  str "patch on, resource start.cs "
  str "start.cs"
  builtin 978338455 1
  add
  str ", says: "
  add
  int 10
  call Version_0
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
