/*
 * Five constants; valueOf accepts only these exact lower-case names.
 */
package it.calrenex.rep.model.related;

public enum RelatedType {
    unknown,
    article,
    photo,
    video,
    extra
}
