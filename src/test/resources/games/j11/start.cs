# J11: records. The first run saves a record file, a later run loads it, deletes a key and the file.
function Main_0
  str "save.rec"
  builtin 153060575 1 # select a record file (true when it exists)
  store 1
  str "file exists "
  load 1
  add
  builtin 73596374 1 # print
  pop
  load 1
  jumpf fresh
  str "loaded "
  builtin 484543176 0 # load the selected file
  add
  str " level "
  add
  str "level"
  builtin 357096402 1 # get
  add
  str " name "
  add
  str "name"
  builtin 357096402 1
  add
  str " bag "
  add
  str "bag"
  builtin 357096402 1
  add
  str " missing "
  add
  str "missing"
  builtin 357096402 1 # a key never set: empty
  add
  builtin 73596374 1
  pop
  str "bag"
  builtin -1320569657 1 # delete a key
  pop
  builtin -863633313 0 # save
  pop
  str "save.rec"
  builtin 153060575 1
  pop
  builtin 484543176 0
  pop
  str "after deleting bag: bag "
  str "bag"
  builtin 357096402 1
  add
  str " level "
  add
  str "level"
  builtin 357096402 1
  add
  builtin 73596374 1
  pop
  builtin 1442756237 0 # delete the file
  pop
  str "file exists after delete "
  str "save.rec"
  builtin 153060575 1
  add
  builtin 73596374 1
  pop
  jump end
fresh:
  str "load without a file "
  builtin 484543176 0
  add
  builtin 73596374 1
  pop
  str "level"
  int 7
  builtin 142479327 2 # set
  pop
  str "name"
  str "ann"
  builtin 142479327 2
  pop
  builtin 930210730 0 # new array
  store 2
  load 2
  int 1
  builtin 1237835885 2 # append
  pop
  load 2
  str "two"
  builtin 1237835885 2
  pop
  load 2
  float 2.5
  builtin 1237835885 2
  pop
  load 2
  bool true
  builtin 1237835885 2
  pop
  builtin 74111469 0 # new map
  store 3
  str "k"
  int 1
  int 9
  put 3
  load 2
  load 3
  builtin 1237835885 2
  pop
  str "bag"
  load 2
  builtin 142479327 2
  pop
  str "saved "
  builtin -863633313 0
  add
  str ", then level "
  add
  str "level"
  builtin 357096402 1
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
