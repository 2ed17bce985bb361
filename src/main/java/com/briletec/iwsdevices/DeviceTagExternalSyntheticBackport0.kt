package com.briletec.iwsdevices
