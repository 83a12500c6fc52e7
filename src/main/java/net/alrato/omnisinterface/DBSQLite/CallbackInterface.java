/*
 * A single callback taking a request string and a send-result flag.
 */
package net.alrato.omnisinterface.DBSQLite;

interface CallbackInterface
{
    boolean callback ( String pRequest, boolean pCallback );
}
