/*
 * A shared base that subclasses such as OMImages extend.
 */
package net.alrato.omnisinterface

import java.lang.ref.WeakReference

/**
 * Base of the APIs that work through an OmnisInterface; holds it weakly, so the API keeps no
 * Activity alive.
 */
open class OMSubAPI(omnisInterface: OmnisInterface) {
    /**
     * get() gives null once the interface has been collected, so callers must check it.
     */
    val mOmnisInterface = WeakReference(omnisInterface)
}
