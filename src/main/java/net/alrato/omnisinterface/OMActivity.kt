/*
 * Declares OMActivity as a class that implements OMActivityDelegate and has no members.
 */
package net.alrato.omnisinterface

class OMActivity : OMActivityDelegate
