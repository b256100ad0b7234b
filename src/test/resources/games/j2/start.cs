# J2: values and containers. Built-ins are called by made-up names with the engine's hashes.
function Main_0
  # an array: append, insert, remove by index and by value, index of, length
  builtin 930210730 0 # new array
  store 1
  load 1
  int 30
  builtin 1237835885 2 # append
  pop
  load 1
  int 10
  builtin 1237835885 2
  pop
  load 1
  int 20
  builtin 1237835885 2
  pop
  load 1
  int 0
  str "x"
  builtin 606431309 3 # insert at an index
  pop
  str "array "
  load 1
  add
  builtin 73596374 1 # print
  pop
  load 1
  str "x"
  builtin -448178345 2 # remove (a number removes by index, any other key by value)
  pop
  load 1
  str "30"
  builtin -448178345 2 # no string "30" is there: nothing removed
  pop
  str "index of 20: "
  load 1
  int 20
  builtin 1593011047 2 # index of / get
  add
  str " length "
  add
  load 1
  builtin 2001045816 1 # length
  add
  str " "
  add
  load 1
  add
  builtin 73596374 1
  pop
  # sort with a script comparator
  load 1
  str "Later_2"
  builtin 188061737 2 # sort
  pop
  str "sorted "
  load 1
  add
  builtin 73596374 1
  pop
  # a map: keys and values, get, remove a key
  builtin 74111469 0 # new map
  store 2
  int 2
  int 1
  int 20
  put 2
  int 1
  int 1
  int 10
  put 2
  int 3
  int 1
  int 30
  put 2
  load 2
  bool true
  builtin 1421467954 2 # keys of a map
  store 3
  load 3
  str "Later_2"
  builtin 188061737 2
  pop
  str "keys "
  load 3
  add
  builtin 73596374 1
  pop
  load 2
  bool true
  builtin 282739296 2 # values of a map
  store 3
  load 3
  str "Later_2"
  builtin 188061737 2
  pop
  str "values "
  load 3
  add
  builtin 73596374 1
  pop
  load 2
  int 2
  builtin -448178345 2
  pop
  str "key 2 removed, get 1: "
  load 2
  int 1
  builtin 1593011047 2
  add
  str " length "
  add
  load 2
  builtin 2001045816 1
  add
  builtin 73596374 1
  pop
  # a deep copy does not share its inner array
  builtin 930210730 0
  store 4
  load 4
  load 1
  builtin 1237835885 2
  pop
  load 4
  builtin -1253090986 1 # deep copy
  store 5
  int 0
  int 0
  int 2
  int 99
  put 5
  str "copy "
  load 5
  add
  str " original "
  add
  load 4
  add
  builtin 73596374 1
  pop
  load 4
  builtin -1773536609 1 # clear
  pop
  str "cleared length "
  load 4
  builtin 2001045816 1
  add
  builtin 73596374 1
  pop
  # a queue: push front and back, pop front and back, size, clear
  builtin -1393276954 0 # new queue
  store 6
  load 6
  int 2
  builtin 1097650307 2 # push back
  pop
  load 6
  int 3
  builtin 1097650307 2
  pop
  load 6
  int 1
  builtin -1134532119 2 # push front
  pop
  str "queue size "
  load 6
  builtin -907729948 1 # size
  add
  str " front "
  add
  load 6
  builtin 346469694 1 # pop front
  add
  str " back "
  add
  load 6
  builtin -1071332756 1 # pop back
  add
  str " size "
  add
  load 6
  builtin -907729948 1
  add
  builtin 73596374 1
  pop
  load 6
  builtin 631358838 1 # clear a queue
  pop
  str "queue cleared "
  load 6
  builtin -907729948 1
  add
  builtin 73596374 1
  pop
  # types and conversions; text that holds no number gives 0
  str "types "
  load 2
  builtin -611829181 1 # type of
  add
  str " "
  add
  float 1.5
  builtin -611829181 1
  add
  str " "
  add
  null
  builtin -611829181 1
  add
  builtin 73596374 1
  pop
  str "to text "
  float 3.14159
  int 2
  builtin -526561473 2 # to text with decimals
  add
  str " "
  add
  int 7
  builtin -526561474 1 # to text
  add
  str " to int "
  add
  str "42"
  builtin 86957174 1 # to int
  add
  str " "
  add
  float -2.7
  builtin 86957174 1
  add
  str " "
  add
  str "abc"
  builtin 86957174 1
  add
  str " to float "
  add
  str "2.5"
  builtin 1397383784 1 # to float
  add
  builtin 73596374 1
  pop
  str "12345678901"
  builtin -1579197247 1 # to a big number
  store 7
  str "big "
  load 7
  builtin -611829181 1
  add
  str " "
  add
  load 7
  int 2
  mul
  int 0
  builtin -526561473 2 # big numbers are shown through text
  add
  builtin 73596374 1
  pop
  str "removed from a number: "
  int 5
  int 0
  builtin -448178345 2 # neither array nor map: an empty result
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end

# comparator: true when a must come after b
function Later_2
  set 1
  set 0
  load 0
  load 1
  gt
  ret
