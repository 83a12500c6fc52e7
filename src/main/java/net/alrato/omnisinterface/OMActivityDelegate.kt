/*
 * Declares OMActivityDelegate as an empty interface, which OMActivity implements.
 */
package net.alrato.omnisinterface

interface OMActivityDelegate
