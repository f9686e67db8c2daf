/*
 * Holds sixty-nine nullable BigDecimal amounts, each in its own field named by a number from 58 to
 * 126, with one getter and one setter per field and no other logic. Callers fill it through the
 * setters and read it back through the getters. Nothing is computed, checked or totaled here, so
 * any sums or cross-field rules live in the code that fills it. Every field starts as null, so a
 * reader must treat an unset amount and a zero amount as different values.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Implements Serializable without declaring a serialVersionUID, so Java derives the identifier
 * from the class structure. Adding, removing or renaming any field or accessor changes that
 * identifier, and an instance serialized before such a change can no longer be read afterwards.
 * Every field is a BigDecimal, which is itself serializable, so a filled instance serializes with
 * no extra work.
 */
public class AnualSueldosSalariosPagosDelPatronDto implements Serializable {

    /**
     * Fields have no access modifier, so other classes in this package can read and write them
     * directly without going through the setters. The numbers in the names are kept as they stand
     * and carry no meaning inside this class. This first group runs from 58 to 64, seven fields.
     */
    BigDecimal _58;
    BigDecimal _59;
    BigDecimal _60;
    BigDecimal _61;
    BigDecimal _62;
    BigDecimal _63;
    BigDecimal _64;

    /**
     * Second group, 65 through 79, fifteen fields. The blank lines between groups only separate
     * the declarations and have no effect at run time.
     */
    BigDecimal _65;
    BigDecimal _66;
    BigDecimal _67;
    BigDecimal _68;
    BigDecimal _69;
    BigDecimal _70;
    BigDecimal _71;
    BigDecimal _72;
    BigDecimal _73;
    BigDecimal _74;
    BigDecimal _75;
    BigDecimal _76;
    BigDecimal _77;
    BigDecimal _78;
    BigDecimal _79;

    /**
     * Third group, 80 through 94, fifteen fields. None of the fields in any group is final, so
     * each one can be replaced at any time after construction.
     */
    BigDecimal _80;
    BigDecimal _81;
    BigDecimal _82;
    BigDecimal _83;
    BigDecimal _84;
    BigDecimal _85;
    BigDecimal _86;
    BigDecimal _87;
    BigDecimal _88;
    BigDecimal _89;
    BigDecimal _90;
    BigDecimal _91;
    BigDecimal _92;
    BigDecimal _93;
    BigDecimal _94;

    /**
     * Fourth group, 95 through 107, thirteen fields. From _100 on the names have three digits, and
     * the numbering has no gaps anywhere in the class.
     */
    BigDecimal _95;
    BigDecimal _96;
    BigDecimal _97;
    BigDecimal _98;
    BigDecimal _99;
    BigDecimal _100;
    BigDecimal _101;
    BigDecimal _102;
    BigDecimal _103;
    BigDecimal _104;
    BigDecimal _105;
    BigDecimal _106;
    BigDecimal _107;

    /**
     * Last group, 108 through 126, nineteen fields. This brings the total to sixty-nine, with
     * every number in the range present exactly once.
     */
    BigDecimal _108;
    BigDecimal _109;
    BigDecimal _110;
    BigDecimal _111;
    BigDecimal _112;
    BigDecimal _113;
    BigDecimal _114;
    BigDecimal _115;
    BigDecimal _116;
    BigDecimal _117;
    BigDecimal _118;
    BigDecimal _119;
    BigDecimal _120;
    BigDecimal _121;
    BigDecimal _122;
    BigDecimal _123;
    BigDecimal _124;
    BigDecimal _125;
    BigDecimal _126;

    /**
     * Accessors follow the get_/set_ pattern, so JavaBeans introspection sees a property named
     * _58, and likewise for each other field. Renaming a field without its accessors, or the
     * reverse, changes what such tools expose. Each getter returns the stored reference, or null
     * if its setter was never called.
     */
    public BigDecimal get_58() {
        return _58;
    }

    /**
     * Each setter stores the argument as given, including null, with no copy, scale change or
     * range check. Because BigDecimal is immutable, sharing the caller's instance cannot let later
     * changes leak in. A value such as 1.50 keeps its scale of 2, so equals reports it unequal to
     * 1.5, while compareTo reports the two as the same.
     */
    public void set_58(BigDecimal valor) {

        this._58 = valor;
    }

    public BigDecimal get_59() {
        return _59;
    }

    public void set_59(BigDecimal valor) {

        this._59 = valor;
    }

    public BigDecimal get_60() {
        return _60;
    }

    public void set_60(BigDecimal valor) {

        this._60 = valor;
    }

    public BigDecimal get_61() {
        return _61;
    }

    public void set_61(BigDecimal valor) {

        this._61 = valor;
    }

    public BigDecimal get_62() {
        return _62;
    }

    public void set_62(BigDecimal valor) {

        this._62 = valor;
    }

    public BigDecimal get_63() {
        return _63;
    }

    public void set_63(BigDecimal valor) {

        this._63 = valor;
    }

    public BigDecimal get_64() {
        return _64;
    }

    public void set_64(BigDecimal valor) {

        this._64 = valor;
    }

    public BigDecimal get_65() {
        return _65;
    }

    public void set_65(BigDecimal valor) {

        this._65 = valor;
    }

    public BigDecimal get_66() {
        return _66;
    }

    public void set_66(BigDecimal valor) {

        this._66 = valor;
    }

    public BigDecimal get_67() {
        return _67;
    }

    public void set_67(BigDecimal valor) {

        this._67 = valor;
    }

    public BigDecimal get_68() {
        return _68;
    }

    public void set_68(BigDecimal valor) {

        this._68 = valor;
    }

    public BigDecimal get_69() {
        return _69;
    }

    public void set_69(BigDecimal valor) {

        this._69 = valor;
    }

    public BigDecimal get_70() {
        return _70;
    }

    public void set_70(BigDecimal valor) {

        this._70 = valor;
    }

    public BigDecimal get_71() {
        return _71;
    }

    public void set_71(BigDecimal valor) {

        this._71 = valor;
    }

    public BigDecimal get_72() {
        return _72;
    }

    public void set_72(BigDecimal valor) {

        this._72 = valor;
    }

    public BigDecimal get_73() {
        return _73;
    }

    public void set_73(BigDecimal valor) {

        this._73 = valor;
    }

    public BigDecimal get_74() {
        return _74;
    }

    public void set_74(BigDecimal valor) {

        this._74 = valor;
    }

    public BigDecimal get_75() {
        return _75;
    }

    public void set_75(BigDecimal valor) {

        this._75 = valor;
    }

    public BigDecimal get_76() {
        return _76;
    }

    public void set_76(BigDecimal valor) {

        this._76 = valor;
    }

    public BigDecimal get_77() {
        return _77;
    }

    public void set_77(BigDecimal valor) {

        this._77 = valor;
    }

    public BigDecimal get_78() {
        return _78;
    }

    public void set_78(BigDecimal valor) {

        this._78 = valor;
    }

    public BigDecimal get_79() {
        return _79;
    }

    public void set_79(BigDecimal valor) {

        this._79 = valor;
    }

    public BigDecimal get_80() {
        return _80;
    }

    public void set_80(BigDecimal valor) {

        this._80 = valor;
    }

    public BigDecimal get_81() {
        return _81;
    }

    public void set_81(BigDecimal valor) {

        this._81 = valor;
    }

    public BigDecimal get_82() {
        return _82;
    }

    public void set_82(BigDecimal valor) {

        this._82 = valor;
    }

    public BigDecimal get_83() {
        return _83;
    }

    public void set_83(BigDecimal valor) {

        this._83 = valor;
    }

    public BigDecimal get_84() {
        return _84;
    }

    public void set_84(BigDecimal valor) {

        this._84 = valor;
    }

    public BigDecimal get_85() {
        return _85;
    }

    public void set_85(BigDecimal valor) {

        this._85 = valor;
    }

    public BigDecimal get_86() {
        return _86;
    }

    public void set_86(BigDecimal valor) {

        this._86 = valor;
    }

    public BigDecimal get_87() {
        return _87;
    }

    public void set_87(BigDecimal valor) {

        this._87 = valor;
    }

    public BigDecimal get_88() {
        return _88;
    }

    public void set_88(BigDecimal valor) {

        this._88 = valor;
    }

    public BigDecimal get_89() {
        return _89;
    }

    public void set_89(BigDecimal valor) {

        this._89 = valor;
    }

    public BigDecimal get_90() {
        return _90;
    }

    public void set_90(BigDecimal valor) {

        this._90 = valor;
    }

    public BigDecimal get_91() {
        return _91;
    }

    public void set_91(BigDecimal valor) {

        this._91 = valor;
    }

    public BigDecimal get_92() {
        return _92;
    }

    public void set_92(BigDecimal valor) {

        this._92 = valor;
    }

    public BigDecimal get_93() {
        return _93;
    }

    public void set_93(BigDecimal valor) {

        this._93 = valor;
    }

    public BigDecimal get_94() {
        return _94;
    }

    public void set_94(BigDecimal valor) {

        this._94 = valor;
    }

    public BigDecimal get_95() {
        return _95;
    }

    public void set_95(BigDecimal valor) {

        this._95 = valor;
    }

    public BigDecimal get_96() {
        return _96;
    }

    public void set_96(BigDecimal valor) {

        this._96 = valor;
    }

    public BigDecimal get_97() {
        return _97;
    }

    public void set_97(BigDecimal valor) {

        this._97 = valor;
    }

    public BigDecimal get_98() {
        return _98;
    }

    public void set_98(BigDecimal valor) {

        this._98 = valor;
    }

    public BigDecimal get_99() {
        return _99;
    }

    public void set_99(BigDecimal valor) {

        this._99 = valor;
    }

    public BigDecimal get_100() {
        return _100;
    }

    public void set_100(BigDecimal valor) {

        this._100 = valor;
    }

    public BigDecimal get_101() {
        return _101;
    }

    public void set_101(BigDecimal valor) {

        this._101 = valor;
    }

    public BigDecimal get_102() {
        return _102;
    }

    public void set_102(BigDecimal valor) {

        this._102 = valor;
    }

    public BigDecimal get_103() {
        return _103;
    }

    public void set_103(BigDecimal valor) {

        this._103 = valor;
    }

    public BigDecimal get_104() {
        return _104;
    }

    public void set_104(BigDecimal valor) {

        this._104 = valor;
    }

    public BigDecimal get_105() {
        return _105;
    }

    public void set_105(BigDecimal valor) {

        this._105 = valor;
    }

    public BigDecimal get_106() {
        return _106;
    }

    public void set_106(BigDecimal valor) {

        this._106 = valor;
    }

    public BigDecimal get_107() {
        return _107;
    }

    public void set_107(BigDecimal valor) {

        this._107 = valor;
    }

    public BigDecimal get_108() {
        return _108;
    }

    public void set_108(BigDecimal valor) {

        this._108 = valor;
    }

    public BigDecimal get_109() {
        return _109;
    }

    public void set_109(BigDecimal valor) {

        this._109 = valor;
    }

    public BigDecimal get_110() {
        return _110;
    }

    public void set_110(BigDecimal valor) {

        this._110 = valor;
    }

    public BigDecimal get_111() {
        return _111;
    }

    public void set_111(BigDecimal valor) {

        this._111 = valor;
    }

    public BigDecimal get_112() {
        return _112;
    }

    public void set_112(BigDecimal valor) {

        this._112 = valor;
    }

    public BigDecimal get_113() {
        return _113;
    }

    public void set_113(BigDecimal valor) {

        this._113 = valor;
    }

    public BigDecimal get_114() {
        return _114;
    }

    public void set_114(BigDecimal valor) {

        this._114 = valor;
    }

    public BigDecimal get_115() {
        return _115;
    }

    public void set_115(BigDecimal valor) {

        this._115 = valor;
    }

    public BigDecimal get_116() {
        return _116;
    }

    public void set_116(BigDecimal valor) {

        this._116 = valor;
    }

    public BigDecimal get_117() {
        return _117;
    }

    public void set_117(BigDecimal valor) {

        this._117 = valor;
    }

    public BigDecimal get_118() {
        return _118;
    }

    public void set_118(BigDecimal valor) {

        this._118 = valor;
    }

    public BigDecimal get_119() {
        return _119;
    }

    public void set_119(BigDecimal valor) {

        this._119 = valor;
    }

    public BigDecimal get_120() {
        return _120;
    }

    public void set_120(BigDecimal valor) {

        this._120 = valor;
    }

    public BigDecimal get_121() {
        return _121;
    }

    public void set_121(BigDecimal valor) {

        this._121 = valor;
    }

    public BigDecimal get_122() {
        return _122;
    }

    public void set_122(BigDecimal valor) {

        this._122 = valor;
    }

    public BigDecimal get_123() {
        return _123;
    }

    public void set_123(BigDecimal valor) {

        this._123 = valor;
    }

    public BigDecimal get_124() {
        return _124;
    }

    public void set_124(BigDecimal valor) {

        this._124 = valor;
    }

    public BigDecimal get_125() {
        return _125;
    }

    public void set_125(BigDecimal valor) {

        this._125 = valor;
    }

    /**
     * The last accessor pair closes the range at 126. Adding a new amount means adding a field
     * plus a matching get_/set_ pair in this same form, or callers that rely on the accessors will
     * not see it.
     */
    public BigDecimal get_126() {
        return _126;
    }

    /**
     * Like every setter here it returns void, so calls cannot be chained.
     */
    public void set_126(BigDecimal valor) {

        this._126 = valor;
    }
}
