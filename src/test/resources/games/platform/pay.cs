# Pay, orders and order bookkeeping: QuickSDK billing, then the own SDK's.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "EnablePay"
  null
  int 600
  int 8
  call Try_3
  pop
  str "InitializeSocket"
  null
  set 1
  str "gate.example"
  append 1
  str "9100"
  append 1
  str "7"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GeneratePreOrder"
  null
  set 1
  str "gems"
  append 1
  str "6"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GenerateThirdOrder"
  null
  set 1
  str "gems"
  append 1
  str "6"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GeneratePreOrder"             # the server does not answer
  null
  set 1
  str "silent"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "Pay"             # unpaid
  null
  set 1
  str "PO-gems-1"
  append 1
  str "6"
  append 1
  str "gems"
  append 1
  str "x"
  append 1
  str "100"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "paid"
  int 8
  call Hook_1
  pop
  str "Pay"
  null
  set 1
  str "PO-gems-1"
  append 1
  str "6"
  append 1
  str "gems"
  append 1
  str "x"
  append 1
  str "100"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "cancelled"
  int 8
  call Hook_1
  pop
  str "Pay"
  null
  set 1
  str "PO-gems-2"
  append 1
  str "6"
  append 1
  str "gems"
  append 1
  str "x"
  append 1
  str "100"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "pay_official"             # the pay page opens
  null
  set 1
  str "alipay"
  append 1
  str "http://127.0.0.1:9/pay"
  append 1
  load 1
  int 30
  int 8
  call Try_3
  pop
  str "getUnVerifiedOrder"             # QuickSDK keeps no orders
  null
  int 600
  int 8
  call Try_3
  pop
  str "savePayMessage"
  null
  set 1
  str "sn1"
  append 1
  str "PO-gems-1"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "readPayMesssage"
  null
  int 600
  int 8
  call Try_3
  pop
  str "deletePayMessage"
  null
  builtin -65120089 2
  pop
  str "readPayMesssage"
  null
  int 600
  int 8
  call Try_3
  pop
  str "InitNpcImpl"
  null
  builtin -65120089 2
  pop
  str "DoOffcialPay"             # unpaid: no answer
  null
  set 1
  str "PO-gems-3"
  append 1
  str "6"
  append 1
  str "gems"
  append 1
  load 1
  int 30
  int 8
  call Try_3
  pop
  str "npc paid"
  int 8
  call Hook_1
  pop
  str "DoOffcialPay"
  null
  set 1
  str "PO-gems-4"
  append 1
  str "6"
  append 1
  str "gems"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "getUnVerifiedOrder"
  null
  int 600
  int 8
  call Try_3
  pop
  str "VerifiedOrder"
  null
  set 1
  str "6"
  append 1
  str "PO-gems-4"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "getUnVerifiedOrder"
  null
  int 600
  int 8
  call Try_3
  pop
  str "pay done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
