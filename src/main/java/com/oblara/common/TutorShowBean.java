/*
 * Serializable pair of an id and an integer code, fixed at construction.
 */
package com.oblara.common;

import java.io.Serializable;

/**
 * 一条教师秀：id 和媒体类型(Define.MeduimType 的 code)
 */
public class TutorShowBean implements Serializable {
    /**
     * Fixed so Java serialization does not derive a version id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private int code;

    public TutorShowBean(String id, int code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public int getCode() {
        return code;
    }
}
