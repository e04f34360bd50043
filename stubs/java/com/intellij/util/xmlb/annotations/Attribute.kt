// Stand-in for the IDE platform's serialization annotation: the property is stored as an XML attribute.
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
annotation class Attribute(val value: String = "")
