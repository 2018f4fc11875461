/*
 * Represents a polynomial whose coefficients are elements of a GaloisField and provides its
 * arithmetic: addition, multiplication, scaling, shifting by a monomial, long division and
 * evaluation at a point. Each operation relies on the owning field's multiply, inverse, log and
 * addOrSubtract. The binary operations throw when the two polynomials belong to different fields.
 * The constructor strips leading zeros, which keeps getDegree and isZero correct, and every new
 * result is built through it.
 */
package app.galois;

final class GfPoly {
    private final GaloisField field;
    // Coefficients from the highest degree down to the constant term
    private final int[] coefficients;

    GfPoly(GaloisField field, int[] coefficients) {
        // An empty array has no degree, so it is rejected outright.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        } else {
            this.field = field;
            int length = coefficients.length;
            // Strip leading zero coefficients
            if (length > 1 && coefficients[0] == 0) {
                // Example: {0, 0, 3, 1} gives firstNonZero 2 and stored coefficients {3, 1},
                // degree 1; an all-zero array collapses to {0}, the zero polynomial.
                int firstNonZero;
                for(firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; ++firstNonZero) {
                }

                if (firstNonZero == length) {
                    this.coefficients = new int[]{0};
                } else {
                    this.coefficients = new int[length - firstNonZero];
                    System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
                }
            } else {
                // Without leading zeros, the caller's array is stored as is rather than copied, so
                // changing it afterwards changes this polynomial.
                this.coefficients = coefficients;
            }

        }
    }

    GfPoly add(GfPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (this.isZero()) {
            // Adding zero returns the other operand instance itself rather than a new object.
            return other;
        } else if (other.isZero()) {
            return this;
        } else {
            int[] larger = this.coefficients;
            int[] smaller = other.coefficients;
            if (larger.length <= smaller.length) {
                int[] temp = larger;
                larger = smaller;
                smaller = temp;
            }

            int[] sum = new int[larger.length];
            int lengthDiff = larger.length - smaller.length;
            // The longer polynomial's highest terms have no partner, so they are copied unchanged.
            // Example: lengths 4 and 2 give lengthDiff 2; sum[0] and sum[1] come from larger,
            // while sum[2] and sum[3] combine smaller[0] and smaller[1] with larger[2] and
            // larger[3].
            System.arraycopy(larger, 0, sum, 0, lengthDiff);

            for(int i = lengthDiff; i < larger.length; ++i) {
                sum[i] = GaloisField.addOrSubtract(smaller[i - lengthDiff], larger[i]);
            }

            // The sum can gain leading zeros when the top terms cancel, and the constructor strips
            // them.
            return new GfPoly(this.field, sum);
        }
    }

    GfPoly[] divide(GfPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (other.isZero()) {
            throw new IllegalArgumentException("Divide by 0");
        } else {
            GfPoly quotient = this.field.getZero();
            int leadingTerm = other.getCoefficient(other.getDegree());
            // The divisor's leading coefficient is inverted once and reused in every step.
            int inverseLeadingTerm = this.field.inverse(leadingTerm);

            GfPoly remainder;
            GfPoly term;
            // Each step scales the divisor so its leading term matches the remainder's, shifts it
            // up by the degree gap, adds it to the remainder to cancel that leading term and
            // records the same monomial in the quotient. The loop ends when the remainder's degree
            // drops below the divisor's or the remainder is zero, and the method returns
            // {quotient, remainder}.
            for(remainder = this; remainder.getDegree() >= other.getDegree() && !remainder.isZero(); remainder = remainder.add(term)) {
                int degreeDifference = remainder.getDegree() - other.getDegree();
                int scale = this.field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseLeadingTerm);
                term = other.multiplyByMonomial(degreeDifference, scale);
                quotient = quotient.add(this.field.buildMonomial(degreeDifference, scale));
            }

            return new GfPoly[]{quotient, remainder};
        }
    }

    int evaluateAt(int point) {
        // At point 0 only the constant term is left. At point 1 every power is 1, so the result is
        // the field sum of all coefficients.
        if (point == 0) {
            return this.getCoefficient(0);
        } else {
            int[] coeffs;
            int size;
            int result;
            if (point == 1) {
                coeffs = this.coefficients;
                size = coeffs.length;
                result = 0;
                int i = 0;

                while(i < size) {
                    result = GaloisField.addOrSubtract(result, coeffs[i]);
                    ++i;
                }

                return result;
            } else {
                coeffs = this.coefficients;
                // Horner's rule from the highest coefficient: for {a, b, c} the loop computes (a*x
                // + b)*x + c with field operations.
                result = coeffs[0];
                size = coeffs.length;

                for(int i = 1; i < size; ++i) {
                    result = GaloisField.addOrSubtract(this.field.multiply(point, result), this.coefficients[i]);
                }

                return result;
            }
        }
    }

    int getCoefficient(int degree) {
        // The index counts from the end because the array is stored highest degree first: for {3,
        // 1}, degree 0 gives 1 and degree 1 gives 3. A degree above getDegree or below zero throws
        // ArrayIndexOutOfBoundsException.
        return this.coefficients[this.coefficients.length - 1 - degree];
    }

    int[] getCoefficients() {
        // Returns the internal array itself, so a caller that changes it changes this polynomial.
        return this.coefficients;
    }

    int getDegree() {
        return this.coefficients.length - 1;
    }

    boolean isZero() {
        // Checking only the first coefficient is enough, because after stripping only the zero
        // polynomial {0} has a leading 0.
        return this.coefficients[0] == 0;
    }

    GfPoly scale(int factor) {
        // Factor 0 returns the field's zero polynomial and factor 1 returns this instance,
        // skipping the loop.
        if (factor == 0) {
            return this.field.getZero();
        } else if (factor == 1) {
            return this;
        } else {
            int size = this.coefficients.length;
            int[] product = new int[size];

            for(int i = 0; i < size; ++i) {
                product[i] = this.field.multiply(this.coefficients[i], factor);
            }

            return new GfPoly(this.field, product);
        }
    }

    GfPoly multiply(GfPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (!this.isZero() && !other.isZero()) {
            int[] aCoefficients = this.coefficients;
            int aLength = aCoefficients.length;
            int[] bCoefficients = other.coefficients;
            int bLength = bCoefficients.length;
            // Degrees m and n give a product of degree m + n, which needs aLength + bLength - 1
            // slots; each pair i, j adds its product into index i + j.
            int[] product = new int[aLength + bLength - 1];

            for(int i = 0; i < aLength; ++i) {
                int aCoeff = aCoefficients[i];

                for(int j = 0; j < bLength; ++j) {
                    product[i + j] = GaloisField.addOrSubtract(product[i + j], this.field.multiply(aCoeff, bCoefficients[j]));
                }
            }

            return new GfPoly(this.field, product);
        } else {
            return this.field.getZero();
        }
    }

    GfPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.field.getZero();
        } else {
            int size = this.coefficients.length;
            // The extra slots sit at the end of the array, the low-degree side, so they stay zero
            // and every term moves up by degree. Example: {3, 1} times c at degree 2 gives {3c, c,
            // 0, 0}.
            int[] product = new int[degree + size];

            for(int i = 0; i < size; ++i) {
                product[i] = this.field.multiply(this.coefficients[i], coefficient);
            }

            return new GfPoly(this.field, product);
        }
    }

    @Override
    public String toString() {
        if (this.isZero()) {
            return "0";
        } else {
            // Coefficients are printed as powers of a through field.log, with 'a' for power 1 and
            // '1' for power 0. A coefficient of 1 is omitted except on the constant term.
            StringBuilder builder = new StringBuilder(8 * this.getDegree());

            for(int degree = this.getDegree(); degree >= 0; --degree) {
                int coefficient = this.getCoefficient(degree);
                if (coefficient != 0) {
                    // Negative coefficients get a leading "-" or a " - " separator and are then
                    // printed by their absolute value.
                    if (coefficient < 0) {
                        if (degree == this.getDegree()) {
                            builder.append("-");
                        } else {
                            builder.append(" - ");
                        }

                        coefficient = -coefficient;
                    } else if (builder.length() > 0) {
                        builder.append(" + ");
                    }

                    if (degree == 0 || coefficient != 1) {
                        int alphaPower = this.field.log(coefficient);
                        if (alphaPower == 0) {
                            builder.append('1');
                        } else if (alphaPower == 1) {
                            builder.append('a');
                        } else {
                            builder.append("a^");
                            builder.append(alphaPower);
                        }
                    }

                    if (degree != 0) {
                        if (degree == 1) {
                            builder.append('x');
                        } else {
                            builder.append("x^");
                            builder.append(degree);
                        }
                    }
                }
            }

            return builder.toString();
        }
    }
}
