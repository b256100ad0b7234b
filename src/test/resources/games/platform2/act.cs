# Act_2(name, args): calls the platform action with its name and argument array (or null),
# waits while its state is 1 (Doing), prints "> name state=S result=[..]" and
# returns the result array.
function Act_2
  set 1
  set 0
  load 0
  load 1
  builtin -65120089 2      # the platform action
  pop
poll:
  builtin -1626702538 0    # the platform state
  int 1
  ne
  jumpf wait
  jump done
wait:
  builtin 1252859529 0     # one frame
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
  builtin -542156326 0     # the platform result
  add
  builtin 73596374 1       # print
  pop
  builtin -542156326 0
  ret
