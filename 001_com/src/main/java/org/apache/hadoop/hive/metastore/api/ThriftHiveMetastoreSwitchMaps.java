/*
 * Builds one lookup table per _Fields enum of the ThriftHiveMetastore call structs: an int array
 * as long as that enum's values(), indexed by a constant's ordinal. A static initializer fills
 * each table with small case numbers, 1, 2, 3 and so on, in the order the constants are listed,
 * and leaves every unlisted slot at 0. A switch can branch on table[field.ordinal()] and keep
 * fixed case labels even if the enum's declaration order changes. Each write sits in its own try,
 * so a constant absent from its enum at run time only leaves its slot at 0 instead of aborting
 * class initialization.
 */
package org.apache.hadoop.hive.metastore.api;

/**
 * Maps the _Fields constants of each ThriftHiveMetastore call struct to switch case indexes.
 */
class ThriftHiveMetastoreSwitchMaps {
    /**
     * Each field is a blank static final table for one call struct's _Fields enum. The static
     * block below must assign each of them exactly once, because Java rejects a blank static final
     * that is left unassigned or assigned twice. A table's length comes from its enum's values()
     * when this class initializes. Every ordinal of that enum is therefore a valid index, and a
     * lookup by a constant of the matching enum cannot go out of bounds.
     */
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_args$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_result$_Fields;
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$cancel_delegation_token_args$_Fields;
    /**
     * Unlike the other tables, this one is allocated at its declaration. Static field initializers
     * and static blocks run in the order they appear in the source. This allocation therefore
     * completes before the static block starts, which is what lets the first write below land in
     * an existing array rather than a null field.
     */
    static final int[] $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$cancel_delegation_token_result$_Fields = new int[ThriftHiveMetastore.cancel_delegation_token_result._Fields.values().length];

    static {
        // Runs once, when the class is first initialized. The JVM lets a single thread initialize
        // a class and makes others wait, so every table is fully filled before other code can read
        // it. Tables are filled in the reverse of their declaration order. That is harmless
        // because no table depends on another; the only order that matters is that each table is
        // allocated before its own writes.
        try {
            // Each write indexes by the constant's ordinal and stores the case number. For
            // instance, if O1 were ordinal 1 in a two-constant enum, the table would become {0,
            // 1}: slot 0 keeps its default 0 and slot 1 holds 1. If the enum has no O1 when this
            // runs, resolving it throws NoSuchFieldError, the empty catch swallows it, and the
            // slot stays 0.
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$cancel_delegation_token_result$_Fields[ThriftHiveMetastore.cancel_delegation_token_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // The cancel_delegation_token_args table maps TOKEN_STR_FORM to case 1. Only
        // NoSuchFieldError is caught, and only around the writes. This allocation and its values()
        // call sit outside any try, so an error raised while loading or initializing the enum
        // itself propagates and fails initialization of this whole class.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$cancel_delegation_token_args$_Fields = new int[ThriftHiveMetastore.cancel_delegation_token_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$cancel_delegation_token_args$_Fields[ThriftHiveMetastore.cancel_delegation_token_args._Fields.TOKEN_STR_FORM.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For renew_delegation_token_result, SUCCESS becomes case 1 and O1 becomes case 2. The two
        // writes use separate try blocks so that a missing SUCCESS does not stop O1 from being
        // recorded. With one shared try, the first NoSuchFieldError would skip every later write
        // in that block.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_result$_Fields = new int[ThriftHiveMetastore.renew_delegation_token_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_result$_Fields[ThriftHiveMetastore.renew_delegation_token_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_result$_Fields[ThriftHiveMetastore.renew_delegation_token_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // renew_delegation_token_args lists one constant, TOKEN_STR_FORM, stored as 1. The case
        // number does not depend on where the constant sits in its enum. At ordinal 0 the table
        // starts {1, ...}; at ordinal 2 it starts {0, 0, 1, ...}; either way a lookup by that
        // constant returns 1.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_args$_Fields = new int[ThriftHiveMetastore.renew_delegation_token_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$renew_delegation_token_args$_Fields[ThriftHiveMetastore.renew_delegation_token_args._Fields.TOKEN_STR_FORM.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For get_delegation_token_with_signature_result, SUCCESS is 1 and O1 is 2. Because 0
        // means "not listed", case numbers start at 1. A switch that reads a slot still holding
        // its default value therefore never lands in the SUCCESS branch by accident.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_result$_Fields = new int[ThriftHiveMetastore.get_delegation_token_with_signature_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_result$_Fields[ThriftHiveMetastore.get_delegation_token_with_signature_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_result$_Fields[ThriftHiveMetastore.get_delegation_token_with_signature_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_delegation_token_with_signature_args numbers RENEWER_KERBEROS_PRINCIPAL_NAME as 1
        // and TOKEN_SIGNATURE as 2. Enum ordinals are distinct, so the two writes cannot overwrite
        // each other. If one write is skipped by a NoSuchFieldError, the other still lands at its
        // own ordinal.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_args$_Fields = new int[ThriftHiveMetastore.get_delegation_token_with_signature_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_args$_Fields[ThriftHiveMetastore.get_delegation_token_with_signature_args._Fields.RENEWER_KERBEROS_PRINCIPAL_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_with_signature_args$_Fields[ThriftHiveMetastore.get_delegation_token_with_signature_args._Fields.TOKEN_SIGNATURE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // For get_delegation_token_result, SUCCESS is 1 and O1 is 2, the same numbering as the
        // signature variant above. The tables are distinct arrays, so equal numbers in two tables
        // imply no link between them. A table only gives meaningful answers when indexed with
        // ordinals of its own enum.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_result$_Fields = new int[ThriftHiveMetastore.get_delegation_token_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_result$_Fields[ThriftHiveMetastore.get_delegation_token_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_result$_Fields[ThriftHiveMetastore.get_delegation_token_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_delegation_token_args lists only RENEWER_KERBEROS_PRINCIPAL_NAME, set to 1. The
        // length is exactly this enum's values().length. Indexing it with an ordinal from another,
        // longer enum that is at or past that length throws ArrayIndexOutOfBoundsException.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_args$_Fields = new int[ThriftHiveMetastore.get_delegation_token_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_delegation_token_args$_Fields[ThriftHiveMetastore.get_delegation_token_args._Fields.RENEWER_KERBEROS_PRINCIPAL_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For revoke_privileges_result, SUCCESS is 1 and O1 is 2. values() returns a fresh copy of
        // an enum's constants on each call. Taking its length here allocates a short-lived array
        // once per table during initialization and leaves the enum unchanged.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_result$_Fields = new int[ThriftHiveMetastore.revoke_privileges_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_result$_Fields[ThriftHiveMetastore.revoke_privileges_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_result$_Fields[ThriftHiveMetastore.revoke_privileges_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // revoke_privileges_args has a single listed constant, PRIVILEGES, stored as 1. Any other
        // constant the enum may have keeps slot value 0, and a switch reading it falls to its
        // default branch.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_args$_Fields = new int[ThriftHiveMetastore.revoke_privileges_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_privileges_args$_Fields[ThriftHiveMetastore.revoke_privileges_args._Fields.PRIVILEGES.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For grant_privileges_result, SUCCESS is 1 and O1 is 2. A lookup with SUCCESS's ordinal
        // yields 1 and one with O1's yields 2. Any other in-range ordinal yields 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_result$_Fields = new int[ThriftHiveMetastore.grant_privileges_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_result$_Fields[ThriftHiveMetastore.grant_privileges_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_result$_Fields[ThriftHiveMetastore.grant_privileges_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // grant_privileges_args lists the same single constant name as revoke_privileges_args,
        // PRIVILEGES, as case 1. It needs its own table because the two PRIVILEGES constants
        // belong to different enums and their ordinals are not tied together.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_args$_Fields = new int[ThriftHiveMetastore.grant_privileges_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_privileges_args$_Fields[ThriftHiveMetastore.grant_privileges_args._Fields.PRIVILEGES.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For list_privileges_result, SUCCESS is 1 and O1 is 2. A NoSuchFieldError on either write
        // leaves only that one slot at 0; the array length, fixed at allocation, never changes.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_result$_Fields = new int[ThriftHiveMetastore.list_privileges_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_result$_Fields[ThriftHiveMetastore.list_privileges_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_result$_Fields[ThriftHiveMetastore.list_privileges_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // list_privileges_args numbers three constants in listing order: PRINCIPAL_NAME 1,
        // PRINCIPAL_TYPE 2, HIVE_OBJECT 3. If the ordinals were 0, 1 and 2 in that order, the
        // table is {1, 2, 3}. If HIVE_OBJECT were declared first, at ordinal 0, the table is {3,
        // 1, 2}, and a lookup by HIVE_OBJECT still returns 3.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_args$_Fields = new int[ThriftHiveMetastore.list_privileges_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_args$_Fields[ThriftHiveMetastore.list_privileges_args._Fields.PRINCIPAL_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_args$_Fields[ThriftHiveMetastore.list_privileges_args._Fields.PRINCIPAL_TYPE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_privileges_args$_Fields[ThriftHiveMetastore.list_privileges_args._Fields.HIVE_OBJECT.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // For get_privilege_set_result, SUCCESS is 1 and O1 is 2. Nothing in this class writes to
        // a table after the static block, so these values hold for the life of the class.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_result$_Fields = new int[ThriftHiveMetastore.get_privilege_set_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_result$_Fields[ThriftHiveMetastore.get_privilege_set_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_result$_Fields[ThriftHiveMetastore.get_privilege_set_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_privilege_set_args numbers HIVE_OBJECT 1, USER_NAME 2 and GROUP_NAMES 3. HIVE_OBJECT
        // is 1 here but 3 in the list_privileges_args table. Each table numbers constants by its
        // own listing, not by a shared name.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_args$_Fields = new int[ThriftHiveMetastore.get_privilege_set_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_args$_Fields[ThriftHiveMetastore.get_privilege_set_args._Fields.HIVE_OBJECT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_args$_Fields[ThriftHiveMetastore.get_privilege_set_args._Fields.USER_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_privilege_set_args$_Fields[ThriftHiveMetastore.get_privilege_set_args._Fields.GROUP_NAMES.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // For list_roles_result, SUCCESS is 1 and O1 is 2, in a table sized to
        // list_roles_result._Fields and no other enum.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_result$_Fields = new int[ThriftHiveMetastore.list_roles_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_result$_Fields[ThriftHiveMetastore.list_roles_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_result$_Fields[ThriftHiveMetastore.list_roles_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // list_roles_args numbers PRINCIPAL_NAME 1 and PRINCIPAL_TYPE 2. These match the first two
        // numbers in list_privileges_args, but the arrays are separate and the match carries no
        // meaning across them.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_args$_Fields = new int[ThriftHiveMetastore.list_roles_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_args$_Fields[ThriftHiveMetastore.list_roles_args._Fields.PRINCIPAL_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$list_roles_args$_Fields[ThriftHiveMetastore.list_roles_args._Fields.PRINCIPAL_TYPE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // For revoke_role_result, SUCCESS is 1 and O1 is 2. As in every result table that lists
        // SUCCESS, SUCCESS is written first and so holds 1.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_result$_Fields = new int[ThriftHiveMetastore.revoke_role_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_result$_Fields[ThriftHiveMetastore.revoke_role_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_result$_Fields[ThriftHiveMetastore.revoke_role_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // revoke_role_args numbers ROLE_NAME 1, PRINCIPAL_NAME 2 and PRINCIPAL_TYPE 3. These are
        // the same three names and numbers that open the grant_role_args table below, which then
        // continues to 6.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_args$_Fields = new int[ThriftHiveMetastore.revoke_role_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_args$_Fields[ThriftHiveMetastore.revoke_role_args._Fields.ROLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_args$_Fields[ThriftHiveMetastore.revoke_role_args._Fields.PRINCIPAL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$revoke_role_args$_Fields[ThriftHiveMetastore.revoke_role_args._Fields.PRINCIPAL_TYPE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // For grant_role_result, SUCCESS is 1 and O1 is 2. Each write is wrapped alone, so the
        // table can end up with only one of the two numbers set and the other slot at 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_result$_Fields = new int[ThriftHiveMetastore.grant_role_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_result$_Fields[ThriftHiveMetastore.grant_role_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_result$_Fields[ThriftHiveMetastore.grant_role_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // grant_role_args is one of the two largest tables, with six listed constants: ROLE_NAME
        // 1, PRINCIPAL_NAME 2, PRINCIPAL_TYPE 3, GRANTOR 4, GRANTOR_TYPE 5, GRANT_OPTION 6. If
        // GRANTOR_TYPE were missing at run time, its slot would stay 0 while GRANT_OPTION still
        // got 6. Numbers are never shifted down to fill a gap.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields = new int[ThriftHiveMetastore.grant_role_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.ROLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.PRINCIPAL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.PRINCIPAL_TYPE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.GRANTOR.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.GRANTOR_TYPE.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$grant_role_args$_Fields[ThriftHiveMetastore.grant_role_args._Fields.GRANT_OPTION.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        // For get_role_names_result, SUCCESS is 1 and O1 is 2. The next table, for the args
        // struct, is allocated without any writes.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_result$_Fields = new int[ThriftHiveMetastore.get_role_names_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_result$_Fields[ThriftHiveMetastore.get_role_names_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_result$_Fields[ThriftHiveMetastore.get_role_names_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_role_names_args is allocated but nothing is written into it, so every slot reads 0.
        // A switch reading it matches no numbered case and takes its default branch. If the enum
        // has no constants at all, the array is simply empty but still non-null.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_role_names_args$_Fields = new int[ThriftHiveMetastore.get_role_names_args._Fields.values().length];
        // For drop_role_result, SUCCESS is 1 and O1 is 2. It follows the previous allocation
        // directly because the get_role_names_args table has no writes between them.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_result$_Fields = new int[ThriftHiveMetastore.drop_role_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_result$_Fields[ThriftHiveMetastore.drop_role_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_result$_Fields[ThriftHiveMetastore.drop_role_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // drop_role_args lists ROLE_NAME as 1, the same name used first in the grant_role and
        // revoke_role argument tables, though each refers to its own enum's constant.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_args$_Fields = new int[ThriftHiveMetastore.drop_role_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_role_args$_Fields[ThriftHiveMetastore.drop_role_args._Fields.ROLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For create_role_result, SUCCESS is 1 and O1 is 2. The table is sized to
        // create_role_result._Fields, so every ordinal of that enum is a valid index.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_result$_Fields = new int[ThriftHiveMetastore.create_role_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_result$_Fields[ThriftHiveMetastore.create_role_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_result$_Fields[ThriftHiveMetastore.create_role_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // create_role_args lists ROLE, not ROLE_NAME, as case 1. Constants are bound by exact
        // name, so this write resolves only against a constant spelled ROLE in
        // create_role_args._Fields.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_args$_Fields = new int[ThriftHiveMetastore.create_role_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_role_args$_Fields[ThriftHiveMetastore.create_role_args._Fields.ROLE.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // get_index_names_result lists SUCCESS and O2 and skips O1, so O2 is case 2. If the enum
        // has an O1, that slot reads 0. Case numbers follow listing position, not the digit in a
        // constant's name.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_result$_Fields = new int[ThriftHiveMetastore.get_index_names_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_result$_Fields[ThriftHiveMetastore.get_index_names_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_result$_Fields[ThriftHiveMetastore.get_index_names_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_index_names_args numbers DB_NAME 1, TBL_NAME 2 and MAX_INDEXES 3. With ordinals 0, 1
        // and 2 in that order the table is {1, 2, 3}; any further constants would read 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_args$_Fields = new int[ThriftHiveMetastore.get_index_names_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_args$_Fields[ThriftHiveMetastore.get_index_names_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_args$_Fields[ThriftHiveMetastore.get_index_names_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_names_args$_Fields[ThriftHiveMetastore.get_index_names_args._Fields.MAX_INDEXES.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_indexes_result numbers SUCCESS 1, O1 2 and O2 3. Here O2 is 3, while in
        // get_index_names_result it is 2, because this table also lists O1 before it.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_result$_Fields = new int[ThriftHiveMetastore.get_indexes_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_result$_Fields[ThriftHiveMetastore.get_indexes_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_result$_Fields[ThriftHiveMetastore.get_indexes_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_result$_Fields[ThriftHiveMetastore.get_indexes_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_indexes_args uses the same listing as get_index_names_args: DB_NAME 1, TBL_NAME 2,
        // MAX_INDEXES 3. It is still a separate array, because the constants belong to a different
        // enum whose ordinals may differ.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_args$_Fields = new int[ThriftHiveMetastore.get_indexes_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_args$_Fields[ThriftHiveMetastore.get_indexes_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_args$_Fields[ThriftHiveMetastore.get_indexes_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_indexes_args$_Fields[ThriftHiveMetastore.get_indexes_args._Fields.MAX_INDEXES.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_index_by_name_result numbers SUCCESS 1, O1 2 and O2 3. If O1's write fails, O2 still
        // gets 3, not 2, because each number is fixed in its own assignment.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_result$_Fields = new int[ThriftHiveMetastore.get_index_by_name_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_result$_Fields[ThriftHiveMetastore.get_index_by_name_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_result$_Fields[ThriftHiveMetastore.get_index_by_name_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_result$_Fields[ThriftHiveMetastore.get_index_by_name_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_index_by_name_args numbers DB_NAME 1, TBL_NAME 2 and INDEX_NAME 3. The third slot
        // value identifies INDEX_NAME only within this table.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_args$_Fields = new int[ThriftHiveMetastore.get_index_by_name_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_args$_Fields[ThriftHiveMetastore.get_index_by_name_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_args$_Fields[ThriftHiveMetastore.get_index_by_name_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_index_by_name_args$_Fields[ThriftHiveMetastore.get_index_by_name_args._Fields.INDEX_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_index_by_name_result numbers SUCCESS 1, O1 2 and O2 3, the same layout as the
        // get_index_by_name result table above but held in its own array.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_result$_Fields = new int[ThriftHiveMetastore.drop_index_by_name_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_result$_Fields[ThriftHiveMetastore.drop_index_by_name_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_result$_Fields[ThriftHiveMetastore.drop_index_by_name_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_result$_Fields[ThriftHiveMetastore.drop_index_by_name_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_index_by_name_args numbers DB_NAME 1, TBL_NAME 2, INDEX_NAME 3 and DELETE_DATA 4.
        // If all four are present with ordinals 0 to 3 in that order, the table is {1, 2, 3, 4}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields = new int[ThriftHiveMetastore.drop_index_by_name_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields[ThriftHiveMetastore.drop_index_by_name_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields[ThriftHiveMetastore.drop_index_by_name_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields[ThriftHiveMetastore.drop_index_by_name_args._Fields.INDEX_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_index_by_name_args$_Fields[ThriftHiveMetastore.drop_index_by_name_args._Fields.DELETE_DATA.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // alter_index_result lists no SUCCESS, so O1 takes case 1 and O2 case 2. The first listed
        // constant gets 1 whatever its name, and a SUCCESS constant in this enum, if any, would
        // read 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_result$_Fields = new int[ThriftHiveMetastore.alter_index_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_result$_Fields[ThriftHiveMetastore.alter_index_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_result$_Fields[ThriftHiveMetastore.alter_index_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // alter_index_args numbers DBNAME 1, BASE_TBL_NAME 2, IDX_NAME 3 and NEW_IDX 4. Constants
        // are bound by exact spelling, so DBNAME here and DB_NAME in other tables each resolve
        // only in their own enum.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields = new int[ThriftHiveMetastore.alter_index_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields[ThriftHiveMetastore.alter_index_args._Fields.DBNAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields[ThriftHiveMetastore.alter_index_args._Fields.BASE_TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields[ThriftHiveMetastore.alter_index_args._Fields.IDX_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_index_args$_Fields[ThriftHiveMetastore.alter_index_args._Fields.NEW_IDX.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // add_index_result has four listed constants: SUCCESS 1, O1 2, O2 3, O3 4. With all
        // present and declared in that order, the table reads {1, 2, 3, 4}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields = new int[ThriftHiveMetastore.add_index_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields[ThriftHiveMetastore.add_index_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields[ThriftHiveMetastore.add_index_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields[ThriftHiveMetastore.add_index_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_result$_Fields[ThriftHiveMetastore.add_index_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // add_index_args numbers NEW_INDEX 1 and INDEX_TABLE 2. If only INDEX_TABLE resolves at
        // run time, the table holds a single 2 and zeros elsewhere.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_args$_Fields = new int[ThriftHiveMetastore.add_index_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_args$_Fields[ThriftHiveMetastore.add_index_args._Fields.NEW_INDEX.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_index_args$_Fields[ThriftHiveMetastore.add_index_args._Fields.INDEX_TABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // For partition_name_to_spec_result, SUCCESS is 1 and O1 is 2, in a table sized by
        // partition_name_to_spec_result._Fields.values().length.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_result$_Fields = new int[ThriftHiveMetastore.partition_name_to_spec_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_result$_Fields[ThriftHiveMetastore.partition_name_to_spec_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_result$_Fields[ThriftHiveMetastore.partition_name_to_spec_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // partition_name_to_spec_args has one listed constant, PART_NAME, stored as 1. Every other
        // slot, if any, stays 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_args$_Fields = new int[ThriftHiveMetastore.partition_name_to_spec_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_spec_args$_Fields[ThriftHiveMetastore.partition_name_to_spec_args._Fields.PART_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For partition_name_to_vals_result, SUCCESS is 1 and O1 is 2, matching the spec variant's
        // numbering in a separate array.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_result$_Fields = new int[ThriftHiveMetastore.partition_name_to_vals_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_result$_Fields[ThriftHiveMetastore.partition_name_to_vals_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_result$_Fields[ThriftHiveMetastore.partition_name_to_vals_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // partition_name_to_vals_args lists PART_NAME as 1, like partition_name_to_spec_args. The
        // two tables must not be swapped, since each is indexed by ordinals of its own enum.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_args$_Fields = new int[ThriftHiveMetastore.partition_name_to_vals_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$partition_name_to_vals_args$_Fields[ThriftHiveMetastore.partition_name_to_vals_args._Fields.PART_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For get_config_value_result, SUCCESS is 1 and O1 is 2. A lookup with any ordinal outside
        // the enum's range throws rather than returning 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_result$_Fields = new int[ThriftHiveMetastore.get_config_value_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_result$_Fields[ThriftHiveMetastore.get_config_value_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_result$_Fields[ThriftHiveMetastore.get_config_value_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_config_value_args numbers NAME 1 and DEFAULT_VALUE 2. If DEFAULT_VALUE were ordinal
        // 0 and NAME ordinal 1, the table is {2, 1}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_args$_Fields = new int[ThriftHiveMetastore.get_config_value_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_args$_Fields[ThriftHiveMetastore.get_config_value_args._Fields.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_config_value_args$_Fields[ThriftHiveMetastore.get_config_value_args._Fields.DEFAULT_VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // alter_partition_result lists O1 and O2 only, as cases 1 and 2, with no SUCCESS entry,
        // the same shape as the alter_index and alter_table result tables.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_result$_Fields = new int[ThriftHiveMetastore.alter_partition_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_result$_Fields[ThriftHiveMetastore.alter_partition_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_result$_Fields[ThriftHiveMetastore.alter_partition_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // alter_partition_args numbers DB_NAME 1, TBL_NAME 2 and NEW_PART 3. NEW_PART is 3 here
        // but 1 in the add_partition_args table, since numbering is per table.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_args$_Fields = new int[ThriftHiveMetastore.alter_partition_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_args$_Fields[ThriftHiveMetastore.alter_partition_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_args$_Fields[ThriftHiveMetastore.alter_partition_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_partition_args$_Fields[ThriftHiveMetastore.alter_partition_args._Fields.NEW_PART.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_by_filter_result numbers SUCCESS 1, O1 2 and O2 3. Three independent
        // writes mean any subset of these can be set if some constants are missing.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_result$_Fields = new int[ThriftHiveMetastore.get_partitions_by_filter_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_result$_Fields[ThriftHiveMetastore.get_partitions_by_filter_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_result$_Fields[ThriftHiveMetastore.get_partitions_by_filter_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_result$_Fields[ThriftHiveMetastore.get_partitions_by_filter_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_by_filter_args numbers DB_NAME 1, TBL_NAME 2, FILTER 3 and MAX_PARTS 4.
        // MAX_PARTS is 4 here because FILTER comes before it; in get_partitions_args it is 3.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields = new int[ThriftHiveMetastore.get_partitions_by_filter_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields[ThriftHiveMetastore.get_partitions_by_filter_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields[ThriftHiveMetastore.get_partitions_by_filter_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields[ThriftHiveMetastore.get_partitions_by_filter_args._Fields.FILTER.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_by_filter_args$_Fields[ThriftHiveMetastore.get_partitions_by_filter_args._Fields.MAX_PARTS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // For get_partition_names_ps_result, SUCCESS is 1 and O1 is 2. This is two entries, unlike
        // the three in the ps_with_auth result table below.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_result$_Fields = new int[ThriftHiveMetastore.get_partition_names_ps_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_result$_Fields[ThriftHiveMetastore.get_partition_names_ps_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_result$_Fields[ThriftHiveMetastore.get_partition_names_ps_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_partition_names_ps_args numbers DB_NAME 1, TBL_NAME 2, PART_VALS 3 and MAX_PARTS 4.
        // With those ordinals 0 to 3, the table reads {1, 2, 3, 4}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields = new int[ThriftHiveMetastore.get_partition_names_ps_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields[ThriftHiveMetastore.get_partition_names_ps_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields[ThriftHiveMetastore.get_partition_names_ps_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields[ThriftHiveMetastore.get_partition_names_ps_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_ps_args$_Fields[ThriftHiveMetastore.get_partition_names_ps_args._Fields.MAX_PARTS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_ps_with_auth_result numbers SUCCESS 1, O1 2 and O2 3. The table is filled
        // before its args table, the reverse of how the fields are declared.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_result$_Fields = new int[ThriftHiveMetastore.get_partitions_ps_with_auth_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_ps_with_auth_args is the other six-entry table: DB_NAME 1, TBL_NAME 2,
        // PART_VALS 3, MAX_PARTS 4, USER_NAME 5, GROUP_NAMES 6. USER_NAME is 5 here but 4 in
        // get_partitions_with_auth_args, which lists no PART_VALS.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields = new int[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.MAX_PARTS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.USER_NAME.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_ps_with_auth_args._Fields.GROUP_NAMES.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_ps_result lists only SUCCESS 1 and O1 2. If its enum also has an O2, that
        // slot stays 0 and a switch reading it takes the default branch.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_result$_Fields = new int[ThriftHiveMetastore.get_partitions_ps_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_result$_Fields[ThriftHiveMetastore.get_partitions_ps_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_result$_Fields[ThriftHiveMetastore.get_partitions_ps_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_ps_args numbers DB_NAME 1, TBL_NAME 2, PART_VALS 3 and MAX_PARTS 4, the
        // first four numbers of the ps_with_auth args table, held separately.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields = new int[ThriftHiveMetastore.get_partitions_ps_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields[ThriftHiveMetastore.get_partitions_ps_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields[ThriftHiveMetastore.get_partitions_ps_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields[ThriftHiveMetastore.get_partitions_ps_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_ps_args$_Fields[ThriftHiveMetastore.get_partitions_ps_args._Fields.MAX_PARTS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // get_partition_names_result lists SUCCESS and O2, skipping O1, so O2 is 2. If O1 exists
        // in the enum, its slot reads 0, the same pattern as get_index_names_result.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_result$_Fields = new int[ThriftHiveMetastore.get_partition_names_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_result$_Fields[ThriftHiveMetastore.get_partition_names_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_result$_Fields[ThriftHiveMetastore.get_partition_names_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_partition_names_args numbers DB_NAME 1, TBL_NAME 2 and MAX_PARTS 3. For instance,
        // ordinals 0, 1 and 2 give {1, 2, 3}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_args$_Fields = new int[ThriftHiveMetastore.get_partition_names_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_args$_Fields[ThriftHiveMetastore.get_partition_names_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_args$_Fields[ThriftHiveMetastore.get_partition_names_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_names_args$_Fields[ThriftHiveMetastore.get_partition_names_args._Fields.MAX_PARTS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_with_auth_result numbers SUCCESS 1, O1 2 and O2 3. A failed write for O1
        // leaves O2 at 3 and O1's slot at 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_result$_Fields = new int[ThriftHiveMetastore.get_partitions_with_auth_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_with_auth_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_with_auth_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_result$_Fields[ThriftHiveMetastore.get_partitions_with_auth_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_with_auth_args numbers DB_NAME 1, TBL_NAME 2, MAX_PARTS 3, USER_NAME 4
        // and GROUP_NAMES 5. Without PART_VALS, everything after TBL_NAME sits one lower than in
        // the ps_with_auth args table.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields = new int[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.MAX_PARTS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.USER_NAME.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_with_auth_args$_Fields[ThriftHiveMetastore.get_partitions_with_auth_args._Fields.GROUP_NAMES.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_result numbers SUCCESS 1, O1 2 and O2 3, unlike get_partitions_ps_result,
        // which lists no O2.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_result$_Fields = new int[ThriftHiveMetastore.get_partitions_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_result$_Fields[ThriftHiveMetastore.get_partitions_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_result$_Fields[ThriftHiveMetastore.get_partitions_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_result$_Fields[ThriftHiveMetastore.get_partitions_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partitions_args numbers DB_NAME 1, TBL_NAME 2 and MAX_PARTS 3. With these three
        // constants and no others, the array has length 3 and no zero slots.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_args$_Fields = new int[ThriftHiveMetastore.get_partitions_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_args$_Fields[ThriftHiveMetastore.get_partitions_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_args$_Fields[ThriftHiveMetastore.get_partitions_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partitions_args$_Fields[ThriftHiveMetastore.get_partitions_args._Fields.MAX_PARTS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partition_by_name_result numbers SUCCESS 1, O1 2 and O2 3, each stored at the
        // ordinal of the matching get_partition_by_name_result._Fields constant.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_result$_Fields = new int[ThriftHiveMetastore.get_partition_by_name_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_result$_Fields[ThriftHiveMetastore.get_partition_by_name_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_result$_Fields[ThriftHiveMetastore.get_partition_by_name_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_result$_Fields[ThriftHiveMetastore.get_partition_by_name_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partition_by_name_args numbers DB_NAME 1, TBL_NAME 2 and PART_NAME 3. PART_NAME is 3
        // here but 1 in the partition_name_to_spec and partition_name_to_vals tables.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_args$_Fields = new int[ThriftHiveMetastore.get_partition_by_name_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_args$_Fields[ThriftHiveMetastore.get_partition_by_name_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_args$_Fields[ThriftHiveMetastore.get_partition_by_name_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_by_name_args$_Fields[ThriftHiveMetastore.get_partition_by_name_args._Fields.PART_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partition_with_auth_result numbers SUCCESS 1, O1 2 and O2 3. If SUCCESS were missing
        // at run time, lookups by O1 and O2 would still return 2 and 3.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_result$_Fields = new int[ThriftHiveMetastore.get_partition_with_auth_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_result$_Fields[ThriftHiveMetastore.get_partition_with_auth_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_result$_Fields[ThriftHiveMetastore.get_partition_with_auth_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_result$_Fields[ThriftHiveMetastore.get_partition_with_auth_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partition_with_auth_args numbers DB_NAME 1, TBL_NAME 2, PART_VALS 3, USER_NAME 4 and
        // GROUP_NAMES 5. It has the same count as get_partitions_with_auth_args, but the third
        // constant differs.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields = new int[ThriftHiveMetastore.get_partition_with_auth_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields[ThriftHiveMetastore.get_partition_with_auth_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields[ThriftHiveMetastore.get_partition_with_auth_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields[ThriftHiveMetastore.get_partition_with_auth_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields[ThriftHiveMetastore.get_partition_with_auth_args._Fields.USER_NAME.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_with_auth_args$_Fields[ThriftHiveMetastore.get_partition_with_auth_args._Fields.GROUP_NAMES.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        // get_partition_result numbers SUCCESS 1, O1 2 and O2 3, in a table sized to
        // get_partition_result._Fields and separate from the with_auth variant.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_result$_Fields = new int[ThriftHiveMetastore.get_partition_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_result$_Fields[ThriftHiveMetastore.get_partition_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_result$_Fields[ThriftHiveMetastore.get_partition_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_result$_Fields[ThriftHiveMetastore.get_partition_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_partition_args numbers DB_NAME 1, TBL_NAME 2 and PART_VALS 3, the first three
        // entries of get_partition_with_auth_args.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_args$_Fields = new int[ThriftHiveMetastore.get_partition_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_args$_Fields[ThriftHiveMetastore.get_partition_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_args$_Fields[ThriftHiveMetastore.get_partition_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_partition_args$_Fields[ThriftHiveMetastore.get_partition_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_partition_by_name_result numbers SUCCESS 1, O1 2 and O2 3. A lookup by any constant
        // not listed returns 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_result$_Fields = new int[ThriftHiveMetastore.drop_partition_by_name_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_result$_Fields[ThriftHiveMetastore.drop_partition_by_name_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_result$_Fields[ThriftHiveMetastore.drop_partition_by_name_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_result$_Fields[ThriftHiveMetastore.drop_partition_by_name_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_partition_by_name_args numbers DB_NAME 1, TBL_NAME 2, PART_NAME 3 and DELETE_DATA
        // 4. DELETE_DATA is 4 here, as in the drop_partition and drop_index_by_name argument
        // tables, but 3 in drop_table_args.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields = new int[ThriftHiveMetastore.drop_partition_by_name_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields[ThriftHiveMetastore.drop_partition_by_name_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields[ThriftHiveMetastore.drop_partition_by_name_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields[ThriftHiveMetastore.drop_partition_by_name_args._Fields.PART_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_by_name_args$_Fields[ThriftHiveMetastore.drop_partition_by_name_args._Fields.DELETE_DATA.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // drop_partition_result numbers SUCCESS 1, O1 2 and O2 3, the same layout as the by-name
        // variant above.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_result$_Fields = new int[ThriftHiveMetastore.drop_partition_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_result$_Fields[ThriftHiveMetastore.drop_partition_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_result$_Fields[ThriftHiveMetastore.drop_partition_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_result$_Fields[ThriftHiveMetastore.drop_partition_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_partition_args numbers DB_NAME 1, TBL_NAME 2, PART_VALS 3 and DELETE_DATA 4. If
        // DELETE_DATA is missing, the table has only 1 to 3 set, with its slot at 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields = new int[ThriftHiveMetastore.drop_partition_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields[ThriftHiveMetastore.drop_partition_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields[ThriftHiveMetastore.drop_partition_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields[ThriftHiveMetastore.drop_partition_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_partition_args$_Fields[ThriftHiveMetastore.drop_partition_args._Fields.DELETE_DATA.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // append_partition_by_name_result has four entries: SUCCESS 1, O1 2, O2 3 and O3 4. With
        // those ordinals 0 to 3, the table is {1, 2, 3, 4}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields = new int[ThriftHiveMetastore.append_partition_by_name_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields[ThriftHiveMetastore.append_partition_by_name_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields[ThriftHiveMetastore.append_partition_by_name_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields[ThriftHiveMetastore.append_partition_by_name_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_result$_Fields[ThriftHiveMetastore.append_partition_by_name_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // append_partition_by_name_args numbers DB_NAME 1, TBL_NAME 2 and PART_NAME 3, in a table
        // sized by its own enum's values().
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_args$_Fields = new int[ThriftHiveMetastore.append_partition_by_name_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_args$_Fields[ThriftHiveMetastore.append_partition_by_name_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_args$_Fields[ThriftHiveMetastore.append_partition_by_name_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_by_name_args$_Fields[ThriftHiveMetastore.append_partition_by_name_args._Fields.PART_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // append_partition_result also lists four constants, SUCCESS 1 through O3 4, matching the
        // by-name variant in a separate array.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields = new int[ThriftHiveMetastore.append_partition_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields[ThriftHiveMetastore.append_partition_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields[ThriftHiveMetastore.append_partition_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields[ThriftHiveMetastore.append_partition_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_result$_Fields[ThriftHiveMetastore.append_partition_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // append_partition_args numbers DB_NAME 1, TBL_NAME 2 and PART_VALS 3. It differs from the
        // by-name args table only in the third constant's name.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_args$_Fields = new int[ThriftHiveMetastore.append_partition_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_args$_Fields[ThriftHiveMetastore.append_partition_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_args$_Fields[ThriftHiveMetastore.append_partition_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$append_partition_args$_Fields[ThriftHiveMetastore.append_partition_args._Fields.PART_VALS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // add_partition_result numbers SUCCESS 1, O1 2, O2 3 and O3 4. Four separate try blocks
        // mean up to four independent chances for a slot to stay 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields = new int[ThriftHiveMetastore.add_partition_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields[ThriftHiveMetastore.add_partition_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields[ThriftHiveMetastore.add_partition_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields[ThriftHiveMetastore.add_partition_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_result$_Fields[ThriftHiveMetastore.add_partition_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // add_partition_args has one listed constant, NEW_PART, as case 1. Any further constant in
        // that enum reads 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_args$_Fields = new int[ThriftHiveMetastore.add_partition_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$add_partition_args$_Fields[ThriftHiveMetastore.add_partition_args._Fields.NEW_PART.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // alter_table_result lists O1 and O2 only, as 1 and 2. As in the other alter result
        // tables, no SUCCESS entry is written.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_result$_Fields = new int[ThriftHiveMetastore.alter_table_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_result$_Fields[ThriftHiveMetastore.alter_table_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_result$_Fields[ThriftHiveMetastore.alter_table_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // alter_table_args numbers DBNAME 1, TBL_NAME 2 and NEW_TBL 3. DBNAME is written without
        // an underscore, as in alter_index_args, and binds only to that exact spelling.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_args$_Fields = new int[ThriftHiveMetastore.alter_table_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_args$_Fields[ThriftHiveMetastore.alter_table_args._Fields.DBNAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_args$_Fields[ThriftHiveMetastore.alter_table_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_table_args$_Fields[ThriftHiveMetastore.alter_table_args._Fields.NEW_TBL.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_table_result numbers SUCCESS 1, O1 2 and O2 3. For instance, ordinals 0, 1 and 2
        // give {1, 2, 3}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_result$_Fields = new int[ThriftHiveMetastore.get_table_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_result$_Fields[ThriftHiveMetastore.get_table_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_result$_Fields[ThriftHiveMetastore.get_table_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_result$_Fields[ThriftHiveMetastore.get_table_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_table_args numbers DBNAME 1 and TBL_NAME 2. If these two are the enum's only
        // constants, the array has length 2 and no zero slots.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_args$_Fields = new int[ThriftHiveMetastore.get_table_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_args$_Fields[ThriftHiveMetastore.get_table_args._Fields.DBNAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_table_args$_Fields[ThriftHiveMetastore.get_table_args._Fields.TBL_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // For get_all_tables_result, SUCCESS is 1 and O1 is 2, written into an array of
        // get_all_tables_result._Fields.values().length slots.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_result$_Fields = new int[ThriftHiveMetastore.get_all_tables_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_result$_Fields[ThriftHiveMetastore.get_all_tables_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_result$_Fields[ThriftHiveMetastore.get_all_tables_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_all_tables_args lists only DB_NAME, as 1. It has one entry fewer than
        // get_tables_args below, which adds PATTERN.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_args$_Fields = new int[ThriftHiveMetastore.get_all_tables_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_tables_args$_Fields[ThriftHiveMetastore.get_all_tables_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // For get_tables_result, SUCCESS is 1 and O1 is 2, the same numbering as
        // get_all_tables_result in its own array.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_result$_Fields = new int[ThriftHiveMetastore.get_tables_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_result$_Fields[ThriftHiveMetastore.get_tables_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_result$_Fields[ThriftHiveMetastore.get_tables_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_tables_args numbers DB_NAME 1 and PATTERN 2. PATTERN is 2 here but 1 in
        // get_databases_args, where it is the only listed constant.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_args$_Fields = new int[ThriftHiveMetastore.get_tables_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_args$_Fields[ThriftHiveMetastore.get_tables_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_tables_args$_Fields[ThriftHiveMetastore.get_tables_args._Fields.PATTERN.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // drop_table_result lists O1 and O3 but not O2, so O3 is case 2, not 3. If the enum has an
        // O2, that slot stays 0. Numbers count listed entries, not the digits in the names.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_result$_Fields = new int[ThriftHiveMetastore.drop_table_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_result$_Fields[ThriftHiveMetastore.drop_table_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_result$_Fields[ThriftHiveMetastore.drop_table_result._Fields.O3.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // drop_table_args numbers DBNAME 1, NAME 2 and DELETE_DATA 3. DELETE_DATA is 3 here
        // because only two constants come before it, unlike the four-entry drop argument tables.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_args$_Fields = new int[ThriftHiveMetastore.drop_table_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_args$_Fields[ThriftHiveMetastore.drop_table_args._Fields.DBNAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_args$_Fields[ThriftHiveMetastore.drop_table_args._Fields.NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_table_args$_Fields[ThriftHiveMetastore.drop_table_args._Fields.DELETE_DATA.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // create_table_result lists four constants, O1 to O4, as cases 1 to 4, with no SUCCESS. If
        // O4 were missing, only cases 1 to 3 would be set.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields = new int[ThriftHiveMetastore.create_table_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields[ThriftHiveMetastore.create_table_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields[ThriftHiveMetastore.create_table_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields[ThriftHiveMetastore.create_table_result._Fields.O3.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_result$_Fields[ThriftHiveMetastore.create_table_result._Fields.O4.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // create_table_args has one listed constant, TBL, as case 1. Any other constant in that
        // enum reads 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_args$_Fields = new int[ThriftHiveMetastore.create_table_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_table_args$_Fields[ThriftHiveMetastore.create_table_args._Fields.TBL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // get_schema_result numbers SUCCESS 1, O1 2, O2 3 and O3 4. With those ordinals 0 to 3,
        // the table reads {1, 2, 3, 4}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields = new int[ThriftHiveMetastore.get_schema_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields[ThriftHiveMetastore.get_schema_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields[ThriftHiveMetastore.get_schema_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields[ThriftHiveMetastore.get_schema_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_result$_Fields[ThriftHiveMetastore.get_schema_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // get_schema_args numbers DB_NAME 1 and TABLE_NAME 2. TABLE_NAME is a different spelling
        // from TBL_NAME in other tables and binds only to the constant of that name.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_args$_Fields = new int[ThriftHiveMetastore.get_schema_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_args$_Fields[ThriftHiveMetastore.get_schema_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_schema_args$_Fields[ThriftHiveMetastore.get_schema_args._Fields.TABLE_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_fields_result numbers SUCCESS 1, O1 2, O2 3 and O3 4, the same four-entry layout as
        // get_schema_result in a separate array.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields = new int[ThriftHiveMetastore.get_fields_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields[ThriftHiveMetastore.get_fields_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields[ThriftHiveMetastore.get_fields_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields[ThriftHiveMetastore.get_fields_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_result$_Fields[ThriftHiveMetastore.get_fields_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // get_fields_args numbers DB_NAME 1 and TABLE_NAME 2, matching get_schema_args but indexed
        // by get_fields_args._Fields ordinals.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_args$_Fields = new int[ThriftHiveMetastore.get_fields_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_args$_Fields[ThriftHiveMetastore.get_fields_args._Fields.DB_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_fields_args$_Fields[ThriftHiveMetastore.get_fields_args._Fields.TABLE_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_type_all_result lists SUCCESS and O2, skipping O1, so O2 is 2. If the enum has an
        // O1, that slot keeps 0 and a switch reading it takes the default branch.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_result$_Fields = new int[ThriftHiveMetastore.get_type_all_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_result$_Fields[ThriftHiveMetastore.get_type_all_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_result$_Fields[ThriftHiveMetastore.get_type_all_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_type_all_args lists NAME as 1. NAME appears as the first entry in several argument
        // tables, each bound to its own enum.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_args$_Fields = new int[ThriftHiveMetastore.get_type_all_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_all_args$_Fields[ThriftHiveMetastore.get_type_all_args._Fields.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // drop_type_result numbers SUCCESS 1, O1 2 and O2 3. For instance, with SUCCESS at ordinal
        // 0, O1 at 1 and O2 at 2, the table is {1, 2, 3}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_result$_Fields = new int[ThriftHiveMetastore.drop_type_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_result$_Fields[ThriftHiveMetastore.drop_type_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_result$_Fields[ThriftHiveMetastore.drop_type_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_result$_Fields[ThriftHiveMetastore.drop_type_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_type_args lists TYPE as 1, the same single-entry shape as create_type_args below.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_args$_Fields = new int[ThriftHiveMetastore.drop_type_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_type_args$_Fields[ThriftHiveMetastore.drop_type_args._Fields.TYPE.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // create_type_result numbers SUCCESS 1, O1 2, O2 3 and O3 4, one more entry than
        // drop_type_result.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields = new int[ThriftHiveMetastore.create_type_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields[ThriftHiveMetastore.create_type_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields[ThriftHiveMetastore.create_type_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields[ThriftHiveMetastore.create_type_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_result$_Fields[ThriftHiveMetastore.create_type_result._Fields.O3.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // create_type_args lists TYPE as 1. The two TYPE constants in the create and drop tables
        // are separate constants of separate enums.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_args$_Fields = new int[ThriftHiveMetastore.create_type_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_type_args$_Fields[ThriftHiveMetastore.create_type_args._Fields.TYPE.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // get_type_result numbers SUCCESS 1, O1 2 and O2 3. The table is filled before
        // get_type_args, following the reverse ordering used throughout the block.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_result$_Fields = new int[ThriftHiveMetastore.get_type_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_result$_Fields[ThriftHiveMetastore.get_type_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_result$_Fields[ThriftHiveMetastore.get_type_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_result$_Fields[ThriftHiveMetastore.get_type_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_type_args lists NAME as 1. If NAME were missing at run time, the table would be all
        // zeros, like the get_role_names_args table.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_args$_Fields = new int[ThriftHiveMetastore.get_type_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_type_args$_Fields[ThriftHiveMetastore.get_type_args._Fields.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // alter_database_result lists O1 and O2 only, as 1 and 2. Here too the first listed
        // constant gets 1, because no SUCCESS entry is written.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_result$_Fields = new int[ThriftHiveMetastore.alter_database_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_result$_Fields[ThriftHiveMetastore.alter_database_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_result$_Fields[ThriftHiveMetastore.alter_database_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // alter_database_args numbers DBNAME 1 and DB 2. If DB were ordinal 0 and DBNAME ordinal
        // 1, the table is {2, 1}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_args$_Fields = new int[ThriftHiveMetastore.alter_database_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_args$_Fields[ThriftHiveMetastore.alter_database_args._Fields.DBNAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$alter_database_args$_Fields[ThriftHiveMetastore.alter_database_args._Fields.DB.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // For get_all_databases_result, SUCCESS is 1 and O1 is 2. The matching args table below
        // gets no writes.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_result$_Fields = new int[ThriftHiveMetastore.get_all_databases_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_result$_Fields[ThriftHiveMetastore.get_all_databases_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_result$_Fields[ThriftHiveMetastore.get_all_databases_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_all_databases_args is allocated with no writes, so every slot reads 0, as with
        // get_role_names_args. Allocation is still needed because the field is a blank final that
        // must be assigned.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_all_databases_args$_Fields = new int[ThriftHiveMetastore.get_all_databases_args._Fields.values().length];
        // For get_databases_result, SUCCESS is 1 and O1 is 2. It is allocated right after the
        // empty get_all_databases_args table, with no try between them.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_result$_Fields = new int[ThriftHiveMetastore.get_databases_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_result$_Fields[ThriftHiveMetastore.get_databases_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_result$_Fields[ThriftHiveMetastore.get_databases_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_databases_args lists PATTERN as 1, while get_tables_args numbers PATTERN 2, after
        // DB_NAME.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_args$_Fields = new int[ThriftHiveMetastore.get_databases_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_databases_args$_Fields[ThriftHiveMetastore.get_databases_args._Fields.PATTERN.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // drop_database_result lists O1, O2 and O3 as 1, 2 and 3, with no SUCCESS. If the ordinals
        // run 0 to 2 in that order, the table is {1, 2, 3}.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_result$_Fields = new int[ThriftHiveMetastore.drop_database_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_result$_Fields[ThriftHiveMetastore.drop_database_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_result$_Fields[ThriftHiveMetastore.drop_database_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_result$_Fields[ThriftHiveMetastore.drop_database_result._Fields.O3.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // drop_database_args numbers NAME 1 and DELETE_DATA 2. DELETE_DATA is 2 here because only
        // NAME precedes it.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_args$_Fields = new int[ThriftHiveMetastore.drop_database_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_args$_Fields[ThriftHiveMetastore.drop_database_args._Fields.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$drop_database_args$_Fields[ThriftHiveMetastore.drop_database_args._Fields.DELETE_DATA.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // get_database_result numbers SUCCESS 1, O1 2 and O2 3. The three writes are independent,
        // so a missing SUCCESS leaves 2 and 3 in place.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_result$_Fields = new int[ThriftHiveMetastore.get_database_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_result$_Fields[ThriftHiveMetastore.get_database_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_result$_Fields[ThriftHiveMetastore.get_database_result._Fields.O1.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_result$_Fields[ThriftHiveMetastore.get_database_result._Fields.O2.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // get_database_args lists NAME as 1, the only constant written for that enum; any other
        // slot reads 0.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_args$_Fields = new int[ThriftHiveMetastore.get_database_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$get_database_args$_Fields[ThriftHiveMetastore.get_database_args._Fields.NAME.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        // create_database_result lists O1, O2 and O3 as cases 1 to 3, with no SUCCESS, the same
        // shape as drop_database_result.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_result$_Fields = new int[ThriftHiveMetastore.create_database_result._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_result$_Fields[ThriftHiveMetastore.create_database_result._Fields.O1.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_result$_Fields[ThriftHiveMetastore.create_database_result._Fields.O2.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_result$_Fields[ThriftHiveMetastore.create_database_result._Fields.O3.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // create_database_args is the last table filled and lists DATABASE as 1. After this write,
        // every table declared above has been allocated, and class initialization completes when
        // the block ends.
        $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_args$_Fields = new int[ThriftHiveMetastore.create_database_args._Fields.values().length];
        try {
            $SwitchMap$org$apache$hadoop$hive$metastore$api$ThriftHiveMetastore$create_database_args$_Fields[ThriftHiveMetastore.create_database_args._Fields.DATABASE.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
    }
}
