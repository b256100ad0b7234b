# Hook_1(name): prints "@name" for the test, which then plays the phone's or a stand-in's part and
# answers by setting the global HookSeen to name; waits for that answer.
function Hook_1
  set 0
  str "HookSeen"
  int 1
  str ""
  put global
  str "@"
  load 0
  add
  builtin 73596374 1
  pop
wait:
  builtin 1252859529 0
  pop
  str "HookSeen"
  int 1
  get global
  load 0
  eq
  jumpf wait
  null
  ret
# Try_3(name, args, frames): the platform action, its state polled while it is 1 (Doing), at most
# the given frames; prints "> name state=S result=[..]" and returns the result.
function Try_3
  set 2
  set 1
  set 0
  load 0
  load 1
  builtin -65120089 2
  pop
poll:
  builtin -1626702538 0
  int 1
  eq
  load 2
  int 0
  gt
  and
  jumpf done
  load 2
  int 1
  sub
  set 2
  builtin 1252859529 0
  pop
  jump poll
done:
  str "> "
  load 0
  add
  str " state="
  add
  builtin -1626702538 0
  add
  str " result="
  add
  builtin -542156326 0
  add
  builtin 73596374 1
  pop
  builtin -542156326 0
  ret
