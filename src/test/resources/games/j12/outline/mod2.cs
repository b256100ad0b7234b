# J12: a module only the outline archive holds
function Extra_0
  str "second module from the outline"
  ret
