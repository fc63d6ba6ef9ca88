/*
 * Declares exactly three fixed constants, TEST, INPUT and IMAGE, in this order.
 */
package com.obberex.mathapp.data.model

enum class ProblemType{TEST,INPUT,IMAGE}
