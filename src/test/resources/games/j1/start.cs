# J1: script modules and VM control. Built-ins are called by made-up names with the engine's hashes.
function Main_0
  # include a module, then call its function directly and by name
  str "mod.cs"
  builtin 205528677 1 # include a script
  pop
  str "has Twice_1 "
  str "Twice_1"
  builtin 1264181185 1 # does the function exist
  add
  builtin 73596374 1 # print
  pop
  str "direct "
  int 21
  int 10
  call Twice_1
  add
  builtin 73596374 1
  pop
  str "by name "
  str "Twice_1"
  int 4
  builtin -1442983380 2 10 # call the function named by the first argument
  add
  builtin 73596374 1
  pop
  # unload the module; unloading a script never loaded is ignored
  str "mod.cs"
  builtin 2004637079 1 # unload a script
  pop
  str "none.cs"
  builtin 2004637079 1
  pop
  str "after unload "
  str "Twice_1"
  builtin 1264181185 1
  add
  builtin 73596374 1
  pop
  # this VM: its script, itself, its time slice
  str "script "
  builtin -342935076 0 # script name
  add
  builtin 73596374 1
  pop
  str "self is "
  builtin 1538270043 0 # this VM as an object
  builtin -611829181 1 # type of a value
  add
  builtin 73596374 1
  pop
  str "slice "
  builtin -1323136907 0 # time slice
  add
  builtin 73596374 1
  pop
  # a child VM with an argument runs each frame until it is killed by its id
  str "Child"
  str "a"
  builtin -1161610551 2 # spawn a child VM running Child_1
  store 1
  int 2
  builtin 1252859530 1 # wait 2 frames
  pop
  load 1
  builtin 464674174 1 # kill a VM by id
  pop
  int 999
  builtin 464674174 1 # an unknown id is ignored
  pop
  str "killed"
  builtin 73596374 1
  pop
  # a bound child ends when the function that spawned it returns
  int 10
  call Outer_0
  pop
  str "outer returned"
  builtin 73596374 1
  pop
  builtin 1252859529 0 # wait a frame
  pop
  # sizes and time slice of the next VM
  int 20
  int 40
  int 80
  int 70
  builtin 168237323 4 # next VM's frames, stack, locals and time slice
  pop
  str "Slice"
  builtin -1161610552 1
  pop
  # a child's plain child ends with it, a child's root child outlives it
  str "Spawner"
  builtin -1161610552 1
  pop
  int 3
  builtin 1252859530 1
  pop
  # input focus
  builtin -240364744 0 # take input focus
  pop
  str "focus "
  builtin -1316897676 0 # has input focus
  add
  builtin 73596374 1
  pop
  str "focus function "
  builtin 1434120217 0 # function of the VM with input focus
  add
  builtin 73596374 1
  pop
  str "runnable "
  builtin -979743746 0 # may this VM run
  add
  builtin 73596374 1
  pop
  builtin -2060038241 0 # give input focus back
  pop
  str "focus "
  builtin -1316897676 0
  add
  builtin 73596374 1
  pop
  str "done"
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end

function Child_1
  set 0
  int 0
  store 1
loop:
  int 1
  int 11
  oplocal 1
  str "child "
  load 0
  add
  str " "
  add
  load 1
  add
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  jump loop

function Outer_0
  str "Ticker"
  builtin -791767488 1 # spawn a child bound to this call
  pop
  builtin 1252859529 0
  pop
  builtin 1252859529 0
  pop
  null
  ret

function Ticker_0
loop:
  str "ticker"
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  jump loop

function Slice_0
  str "child slice "
  builtin -1323136907 0
  add
  builtin 73596374 1
  pop
  null
  ret

function Spawner_0
  str "Root"
  builtin -28462027 1 # spawn a child of the root VM
  pop
  str "Leaf"
  builtin -1161610552 1
  pop
  builtin 1252859529 0
  pop
  null
  ret

function Root_0
  str "root 1"
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  str "root 2"
  builtin 73596374 1
  pop
  null
  ret

function Leaf_0
loop:
  str "leaf"
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  jump loop
