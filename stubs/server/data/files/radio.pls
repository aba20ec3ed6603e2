[playlist]
NumberOfEntries=1
File1={server}files/radio.mp3
Title1=MiraLio Radio
Length1=-1
Version=2
