[["form","Main",1],["field","custName","Name",100],["field","custBalance","Balance",12]]
