/*
 * The guide's sections, in the order the guide shows them.
 */
package com.torrovan.nowapp.guide

enum class Section { LIVE, MOVIES, SPORT, MUSIC }
