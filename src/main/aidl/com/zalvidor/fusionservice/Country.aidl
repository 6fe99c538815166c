package com.zalvidor.fusionservice;

parcelable Country;
