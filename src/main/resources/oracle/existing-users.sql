DECLARE
    -- Lists the names of the users that already exist in the target database. One callable block -
    -- bind 1 is the OUT DBMSOUTPUT_LINESARRAY of names, bind 2 the largest number of names returned.
    PROCEDURE list_users(p_users OUT DBMSOUTPUT_LINESARRAY, p_limit IN PLS_INTEGER) IS
    BEGIN
        SELECT username BULK COLLECT INTO p_users
          FROM (SELECT username FROM all_users ORDER BY username)
         WHERE ROWNUM <= p_limit;
    END;
BEGIN
    list_users(?, ?);
END;
