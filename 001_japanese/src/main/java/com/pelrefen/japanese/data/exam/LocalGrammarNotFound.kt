/*
 * One shared exception instance that signals a grammar point was not found.
 */
package com.pelrefen.japanese.data.exam

object LocalGrammarNotFound : Exception("找不到这个语法点")
