/*
 * Holds the shared dependencies of a dispatch as public mutable fields, plus one static logger
 * named after class q.
 */
package app.tasks;

import c.g_2;

import e0.q;

import f0.d;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import l0.h_2;

public final class DispatchContext {
    public Executor executor;
    public static final Logger LOG = Logger.getLogger(q.class.getName());
    public d storage;
    public h_2 eventStore;
    public h_2 backupStore;
    public g_2 transport;

}
