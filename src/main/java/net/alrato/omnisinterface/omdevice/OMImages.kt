/*
 * Gets its weak hold on the interface through OMSubAPI.
 */
package net.alrato.omnisinterface.omdevice

import net.alrato.omnisinterface.OMSubAPI
import net.alrato.omnisinterface.OmnisInterface

class OMImages(omnisInterface: OmnisInterface) : OMSubAPI(omnisInterface)
