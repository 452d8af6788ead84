/*
 * Registers, authenticates, looks up and edits user accounts through UserRepository, and owns the
 * password storage format. New passwords are hashed with PBKDF2-HMAC-SHA256 and a fresh random
 * salt, then stored as one self-describing string. Login accepts either that format or an older
 * prefix-plus-plaintext form. After a successful login with the older form, the stored value is
 * rewritten in the hashed format. Lookups that find no row throw RuntimeException, and results
 * leave the service as UserDTO built by UserDTO.fromUser.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.UserDTO;
import com.example.baseserver.dto.UserRequest;
import com.example.baseserver.entity.User;
import com.example.baseserver.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 中小学学习搭子用户服务类
 */
@Service
public class UserService {
    
    private static final Logger log = LoggerFactory.getLogger(UserService.class);
    
    /**
     * PBKDF2 parameters for new hashes. The iteration count is written into every stored hash and
     * read back by verifyPassword. Changing HASH_ITERATIONS therefore affects only passwords
     * hashed afterwards, while existing ones keep verifying with their own count.
     */
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * HASH_PREFIX marks the salted format, and login checks it to decide whether to rehash.
     * LEGACY_PREFIX is the start of the older stored form, which is compared as LEGACY_PREFIX plus
     * the raw password.
     */
    private static final String HASH_PREFIX = "pbkdf2$";
    private static final String LEGACY_PREFIX = "encoded_";
    private static final int HASH_ITERATIONS = 210000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    /**
     * One shared SecureRandom supplies every salt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    private final UserRepository userRepository;

    public UserService(final UserRepository userRepository) {
        this.userRepository = userRepository;
    }
    
    /**
     * 用户注册
     * @param request 注册请求
     * @return 用户信息
     */
    @Transactional
    public UserDTO register(UserRequest.Register request) {
        log.info("中小学学习搭子用户注册: {}", request.getUsername());
        
        // 检查用户名是否已存在
        if (userRepository.existsByUsername(request.getUsername())) {
            throw new RuntimeException("用户名已存在");
        }
        
        // 创建新用户
        User user = new User();
        // Only username, hashed password and grade are set here; other User fields keep whatever
        // the entity starts with.
        user.setUsername(request.getUsername());
        user.setPassword(encodePassword(request.getPassword())); // 加盐哈希
        user.setGrade(request.getGrade()); // 设置年级
        
        // The log line and the DTO are built from the entity that save returns, not from the local
        // object.
        User savedUser = userRepository.save(user);
        log.info("中小学学习搭子用户注册成功: ID={}, Username={}, Grade={}", 
                savedUser.getUserId(), savedUser.getUsername(), savedUser.getGrade());
        
        return UserDTO.fromUser(savedUser);
    }
    
    /**
     * 用户登录
     * @param request 登录请求
     * @return 用户信息
     */
    public UserDTO login(UserRequest.Login request) {
        log.info("中小学学习搭子用户登录尝试: {}", request.getUsername());
        
        Optional<User> userOpt = userRepository.findByUsername(request.getUsername());
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }
        
        User user = userOpt.get();
        // verifyPassword returns false for a null stored value or a malformed hash, so both
        // surface as the wrong-password error.
        if (!verifyPassword(request.getPassword(), user.getPassword())) {
            throw new RuntimeException("密码错误");
        }
        // This runs only after verification passed, so request.getPassword() is known to be the
        // correct plaintext. It is rehashed with a new salt and saved, and the next login takes
        // the hashed path.
        if (!user.getPassword().startsWith(HASH_PREFIX)) {
            // 旧格式密码登录成功后改存为加盐哈希
            user.setPassword(encodePassword(request.getPassword()));
            userRepository.save(user);
        }
        
        log.info("中小学学习搭子用户登录成功: ID={}, Username={}, Grade={}", 
                user.getUserId(), user.getUsername(), user.getGrade());
        return UserDTO.fromUser(user);
    }
    
    /**
     * 根据ID获取用户信息
     * @param userId 用户ID
     * @return 用户信息
     */
    public UserDTO getUserById(Long userId) {
        log.info("获取用户信息: ID={}", userId);
        
        Optional<User> userOpt = userRepository.findById(userId);
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }
        
        User user = userOpt.get();
        log.info("获取用户信息成功: ID={}, Username={}, Grade={}", 
                user.getUserId(), user.getUsername(), user.getGrade());
        return UserDTO.fromUser(user);
    }
    
    /**
     * 获取所有用户列表
     * @return 用户列表
     */
    public List<UserDTO> getAllUsers() {
        log.info("获取所有用户列表");
        
        // Loads every user at once with no paging; an empty table yields an empty list.
        List<User> users = userRepository.findAll();
        List<UserDTO> userDTOs = users.stream()
                .map(UserDTO::fromUser)
                .collect(Collectors.toList());
        
        log.info("获取用户列表成功，共{}个用户", userDTOs.size());
        return userDTOs;
    }
    
    /**
     * 更新用户信息
     * @param userId 用户ID
     * @param request 更新请求
     * @return 更新后的用户信息
     */
    @Transactional
    public UserDTO updateUser(Long userId, UserRequest.Update request) {
        log.info("更新用户信息: ID={}", userId);
        
        Optional<User> userOpt = userRepository.findById(userId);
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }
        
        // Every request field is optional. A null leaves the stored value unchanged, while any
        // non-null value, including an empty string, is applied. The uniqueness check runs only
        // when the username actually changes, so resending the current name does not fail.
        User user = userOpt.get();
        
        // 更新用户名（如果提供且与当前不同）
        if (request.getUsername() != null && !request.getUsername().equals(user.getUsername())) {
            // 检查新用户名是否已存在
            if (userRepository.existsByUsername(request.getUsername())) {
                throw new RuntimeException("用户名已存在");
            }
            user.setUsername(request.getUsername());
        }
        
        // 更新年级（如果提供）
        if (request.getGrade() != null) {
            user.setGrade(request.getGrade());
        }
        
        // 更新头像URL（如果提供）
        if (request.getAvatarUrl() != null) {
            user.setAvatarUrl(request.getAvatarUrl());
        }
        
        // All changes are written by this single save. A duplicate-name exception thrown earlier
        // stops the method before anything is saved.
        User savedUser = userRepository.save(user);
        log.info("用户信息更新成功: ID={}, Username={}, Grade={}, AvatarUrl={}", 
                savedUser.getUserId(), savedUser.getUsername(), savedUser.getGrade(), savedUser.getAvatarUrl());
        
        return UserDTO.fromUser(savedUser);
    }
    
    /**
     * 密码编码
     * @param password 原始密码
     * @return 编码后的密码
     */
    public String encodePassword(String password) {
        // 使用带随机盐的PBKDF2进行哈希
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password.toCharArray(), salt, HASH_ITERATIONS, HASH_BITS);
        Base64.Encoder encoder = Base64.getEncoder();
        // Produces pbkdf2$210000$<salt>$<hash>, where 16 salt bytes and 256 hash bits give Base64
        // parts of 24 and 44 characters. The standard Base64 alphabet has no '$', which keeps the
        // later split on '$' unambiguous. A null password throws NullPointerException at
        // toCharArray.
        return HASH_PREFIX + HASH_ITERATIONS + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash);
    }
    
    /**
     * Derives a key of the given bit length, bits/8 bytes long, which is 32 bytes for HASH_BITS.
     */
    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bits) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bits);
            try {
                return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
            } finally {
                // Clears the spec's internal copy of the password whether or not derivation
                // succeeds.
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            // A failure such as the algorithm being unavailable becomes an unchecked
            // IllegalStateException, which verifyPassword does not catch.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * 验证密码
     * @param rawPassword 原始密码
     * @param encodedPassword 编码后的密码
     * @return 是否匹配
     */
    private boolean verifyPassword(String rawPassword, String encodedPassword) {
        if (rawPassword == null || encodedPassword == null) {
            return false;
        }
        if (encodedPassword.startsWith(HASH_PREFIX)) {
            // Stripping the prefix leaves iterations$salt$hash, which splits into exactly three
            // parts; any other count is rejected as no match.
            String[] parts = encodedPassword.substring(HASH_PREFIX.length()).split("\\$");
            if (parts.length != 3) {
                return false;
            }
            try {
                int iterations = Integer.parseInt(parts[0]);
                byte[] salt = Base64.getDecoder().decode(parts[1]);
                byte[] expected = Base64.getDecoder().decode(parts[2]);
                if (expected.length == 0) {
                    return false;
                }
                // The derived key has the same length as the stored hash, expected.length * 8 bits
                // (32 bytes gives 256), so the two arrays are comparable. MessageDigest.isEqual
                // compares them without stopping at the first differing byte.
                byte[] actual = pbkdf2(rawPassword.toCharArray(), salt, iterations, expected.length * 8);
                return MessageDigest.isEqual(expected, actual);
            } catch (IllegalArgumentException e) {
                // Catches NumberFormatException from the count, bad Base64, and PBEKeySpec's
                // rejection of a non-positive count or empty salt; each counts as no match.
                return false;
            }
        }
        // Values without HASH_PREFIX are treated as the older form. A match requires the stored
        // string to equal LEGACY_PREFIX followed by the raw password, byte for byte in UTF-8.
        return MessageDigest.isEqual(encodedPassword.getBytes(StandardCharsets.UTF_8),
                (LEGACY_PREFIX + rawPassword).getBytes(StandardCharsets.UTF_8));
    }
}
