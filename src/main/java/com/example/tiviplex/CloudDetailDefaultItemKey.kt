package com.example.tiviplex
