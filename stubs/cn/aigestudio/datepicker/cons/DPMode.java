// Stand-in for the aigestudio DatePicker library (a UI library that no registry serves): a small working replacement.
package cn.aigestudio.datepicker.cons;

/** SINGLE: one date is picked and confirmed. */
public enum DPMode {
    /**
     * Only SINGLE in this stub; the library's enum also has MULTIPLE and NONE.
     */
    SINGLE
}
