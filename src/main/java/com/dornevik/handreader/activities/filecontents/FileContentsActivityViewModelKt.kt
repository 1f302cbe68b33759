package com.dornevik.handreader.activities.filecontents
