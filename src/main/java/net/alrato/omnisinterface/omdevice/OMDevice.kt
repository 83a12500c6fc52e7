/*
 * Holds one OMImages instance built from the given OmnisInterface.
 */
package net.alrato.omnisinterface.omdevice

import net.alrato.omnisinterface.OmnisInterface

class OMDevice(omnisInterface:  OmnisInterface)
{
    val imageHandler = OMImages(omnisInterface);
}
