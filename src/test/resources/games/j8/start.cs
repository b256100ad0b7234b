# J8: random numbers from a seed, and a saved state restored
function Main_0
  int 12345
  builtin -2055247305 1 # seed
  pop
  str "seeded "
  int 10
  call Three_0
  add
  builtin 73596374 1 # print
  pop
  int 12345
  builtin -2055247305 1
  pop
  str "again  "
  int 10
  call Three_0
  add
  builtin 73596374 1
  pop
  int 1
  builtin 186000466 1 # save the state in slot 1
  pop
  str "next "
  int 10
  call Three_0
  add
  builtin 73596374 1
  pop
  int 1
  builtin 1534176955 1 # restore slot 1
  pop
  str "restored "
  int 10
  call Three_0
  add
  builtin 73596374 1
  pop
  int 12345
  int 2
  builtin -2055247304 2 # seed slot 2
  pop
  int 2
  builtin 1534176955 1
  pop
  str "slot 2 "
  int 10
  call Three_0
  add
  builtin 73596374 1
  pop
  int 9
  builtin 1534176955 1 # an empty slot leaves the sequence as it is
  pop
  str "empty slot "
  int 10
  call Three_0
  add
  builtin 73596374 1
  pop
  str "float "
  builtin -1966667478 0 # a float in [0, 1)
  add
  str " in 5..8 "
  add
  int 5
  int 8
  builtin -1966667476 2 # an int from 5 to 8
  add
  str " "
  add
  int 5
  int 8
  builtin -1966667476 2
  add
  str " "
  add
  int 5
  int 8
  builtin -1966667476 2
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end

# three ints from 1 to 100
function Three_0
  int 100
  builtin -1966667477 1 # an int from 1 to n
  str " "
  add
  int 100
  builtin -1966667477 1
  add
  str " "
  add
  int 100
  builtin -1966667477 1
  add
  ret
