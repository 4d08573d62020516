package com.lanretra.elacsubs.util;

import java.util.Objects;

/**
 * An immutable complex number.
 */
public class Complex {

    private final double real;
    private final double imaginary;

    public Complex(double real, double imaginary){
        this.real = real;
        this.imaginary = imaginary;
    }

    @Override
    public String toString(){
        // For example (3, -4) prints "3.0 - 4.0i", (0, 2) prints "2.0i" and (5, 0) prints "5.0".
        return (imaginary == 0) ? "" + real :
                (real == 0) ? imaginary + "i" :
                        (imaginary < 0) ? real + " - " + (-imaginary) + "i" :
                                real + " + " + imaginary + "i";
    }

    // absolute value of this complex number
    public double abs(){
        // hypot avoids the overflow or underflow that squaring each part could cause.
        return Math.hypot(real, imaginary);
    }

    // return this + other
    public Complex add(Complex other){
        double real = this.real + other.real;
        double imaginary = this.imaginary + other.imaginary;
        return new Complex(real, imaginary);
    }

    // return a new Complex object whose value is (this * other)
    public Complex multiply(Complex other){
        // For example (1+2i)(3+4i) = (3-8) + (4+6)i = -5+10i.
        double real = this.real * other.real - this.imaginary * other.imaginary;
        double imaginary = this.real * other.imaginary + this.imaginary * other.real;
        return new Complex(real, imaginary);
    }

    // return this * 1 / other
    public Complex divide(Complex other){
        return multiply(other.reciprocal());
    }

    // return a new Complex object whose value is the reciprocal of this
    public Complex reciprocal(){
        // For example 3+4i gives scale 25 and 0.12-0.16i. Zero gives scale 0 and NaN in both
        // parts.
        double scale = real * real + imaginary * imaginary;
        return new Complex(real / scale, -imaginary / scale);
    }

    @Override
    public boolean equals(Object o){
        if (o == null) return false;
        // Instances of a subclass never equal a plain Complex.
        if (this.getClass() != o.getClass()) return false;
        Complex that = (Complex) o;
        // Compared as Double.hashCode sees them, so equal numbers hash alike: 0.0 differs from
        // -0.0 and NaN equals NaN.
        return Double.compare(this.real, that.real) == 0 && Double.compare(this.imaginary, that.imaginary) == 0;
    }

    @Override
    public int hashCode(){
        return Objects.hash(real, imaginary);
    }
}
