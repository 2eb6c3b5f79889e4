package com.welbenex.ecs.api;

/**
 * A module that a program environment can hand out by name.
 */
public interface IModule {
}
