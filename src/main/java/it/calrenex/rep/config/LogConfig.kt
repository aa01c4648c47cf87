package it.calrenex.rep.config

/*
    Logger utilities
 */
val LOG = false
